package tv.accedo.one.app.playback.features

import androidx.lifecycle.LifecycleOwner
import app.user3.ConfigRepository
import app.playback.VideoPlayerViewModel
import app.plugins.contentPositionSeconds as positionInMillis
import tv.accedo.one.core.player.PlaybackProgress
import app.util.buildPlaybackAnalytics

/**
 * Reports video progress to analytics tracker.
 *
 * @property lifecycleOwner The owner bound to video playback.
 * @property viewModel An instance of [VideoPlayerViewModel].
 * @property playbackProgress An instance of [PlaybackProgress].
 */
class ProgressReporter(
    private val configRepository: ConfigRepository,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: VideoPlayerViewModel,
    private val playbackProgress: PlaybackProgress
) {
    /**
     * A report is sent on every progress emission while lifecycleOwner allows observing.
     */
    fun observeProgress() {
        playbackProgress.progress.observe(lifecycleOwner) { reportProgress() }
    }

    /**
     * Uses information extracted from [VideoPlayerViewModel] to send to analytics.
     */
    private fun reportProgress() {
        // When playback has ended, no progress events are reported.
        if (playbackProgress.ended.value == true) return

        val player = playbackProgress.player

        // Or else, obtain values and send progress through the view model.
        val time = player.positionInMillis(player.videoPlayer.currentPosition)
        // Position and duration both go through positionInMillis, so they share units.
        val duration = player.positionInMillis(player.videoPlayer.duration)
        // This is null when there is no playback item, and it is still passed on.
        val progressModel = viewModel.playbackItem.value?.events?.contentPlaybackProgress
        val analyticsConfig = configRepository.getS3Config()
        // Custom properties are rebuilt on every report, so config changes apply to the next one.
        val customProperties = player.buildPlaybackAnalytics(analyticsConfig)

        viewModel.sendPlaybackProgress(time, duration, progressModel, customProperties)
    }
}
