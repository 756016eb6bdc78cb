package tv.accedo.one.app.playback.features

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.playback.VideoPlayerViewModel
import app.playback.isFullyWatched
import app.user3.ConfigRepository
import app.util.hasEnabledWatchNext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed
import tv.accedo.one.core.player.PlaybackProgress

/**
 * Keeps the played item in the TV Watch Next row: on every progress emission and when the screen
 * stops, while the watchNext feature is enabled, the item's position and duration are written
 * through [WatchNextManager], and a fully watched item is removed from the row.
 */
class WatchNext(
    private val configRepository: ConfigRepository,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: VideoPlayerViewModel,
    private val playbackProgress: PlaybackProgress
) {
    fun launch() {
        playbackProgress.progress.observe(lifecycleOwner) { update() }
        // The player pauses after the screen has stopped, so its last progress reaches no observer;
        // the row takes the position where the viewer leaves here.
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) update() })
    }

    private fun update() {
        val s3Config = configRepository.getS3Config()
        if (!s3Config.hasEnabledWatchNext()) return
        val item = viewModel.playbackItem.value ?: return
        val player = playbackProgress.player.videoPlayer
        // a fully watched item leaves the row
        if (playbackProgress.player.isFullyWatched(item.markers)) {
            WatchNextManager.removeFromWatchNext(player.view.context, item.getContentItemPlayed().id)
            return
        }
        WatchNextManager.upsertWatchNext(
            player.view.context,
            GlobalBindingContext.withElement(item.getContentItemPlayed()),
            s3Config,
            player.duration,
            player.currentPosition
        )
    }
}
