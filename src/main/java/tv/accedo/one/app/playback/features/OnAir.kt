/*
 * Tracks which program in a live channel's schedule is on air at the player's current position,
 * and reports each change through onProgramChange. When the schedule feature is enabled, setup
 * waits for the first playback item. For live content it loads channels, selects the channel whose
 * id matches the content id, and starts observing PlaybackProgress.timestamp once the schedule has
 * loaded. Each timestamp selects the first on-air program, reports a change if there is one, and
 * reloads the schedule near the end of a program. Ad pod events from the player's VideoAds report
 * the program as replaced by null, then restore it.
 */
package tv.accedo.one.app.playback.features

import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import app.user3.ConfigRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.logging.Logger
import app.playback.VideoPlayerViewModel
import tv.accedo.one.app.programlist.ProgramListViewModel
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.player.PlaybackProgress
import tv.accedo.one.core.plugins.interfaces.VideoAds
import app.util.getScheduleDurationMs
import app.util.hasProgramListSchedule
import app.util.isOnAir
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

/**
 * Player feature that syncs the schedule from [ProgramListViewModel] with the playback progress from [PlaybackProgress].
 *
 * This feature will set the current program to the program that is currently on air according to
 * the current timestamp from [PlaybackProgress].
 *
 */
class OnAir(
    val configRepository: ConfigRepository,
    val lifecycleOwner: LifecycleOwner,
    val viewModel: VideoPlayerViewModel,
    val programListViewModel: ProgramListViewModel,
    val playbackProgress: PlaybackProgress,
) : VideoAds.AdsListener {

    /**
     * Taken from the first enabled schedule feature in the S3 config, or null if none is enabled;
     * it is read once, at construction.
     */
    val properties: Schedule.Properties? = configRepository.getS3Config()
        .features
        .schedule
        .firstOrNull { it.enabled }
        ?.properties

    val isEnabled: Boolean
        get() = configRepository.getS3Config().hasProgramListSchedule()

    /**
     * Waits for the playback item and, for live content, loads the channel and its schedule.
     */
    private fun setup() =
        lifecycleOwner.lifecycleScope.launch {
            Logger.i("Setup OnAir player feature. Waiting for playback item...")
            // first() suspends until the LiveData emits its first value, so setup goes on only
            // after the view model has produced a playback item.
            val playbackItem = viewModel.playbackItem.asFlow().first()
            if (playbackItem == null) {
                Logger.w("Playback item is null. Skipping OnAir feature init.")
                return@launch
            }
            val contentItem = playbackItem.getContentItemPlayed()
            if (!contentItem.isLive) {
                Logger.i("Item is not a live content. Skipping OnAir feature init.")
                return@launch
            }
            Logger.i("Content is live. Fetching channels to find relevant channel for: ${contentItem.id}")
            // Loading is asynchronous; the state observer below picks the channel on
            // CHANNELS_LOADED and starts position tracking on SCHEDULE_LOADED.
            programListViewModel.loadChannels(disableAdaptiveHide = false)

            programListViewModel.state.observe(lifecycleOwner) { state ->
                if (state == ProgramListViewModel.State.CHANNELS_LOADED) {
                    Logger.i("Channels loaded. Try to select channel (id: ${contentItem.id}) and loading schedule.")
                    lifecycleOwner.lifecycleScope.launch {
                        val id = contentItem.id
                        programListViewModel.selectChannel(id)
                        val channel = programListViewModel.selectedChannel()

                        if (channel != null) {
                            Logger.i("Channel found: ${channel.title}.")
                        } else {
                            Logger.i("Channel not found: $id.")
                        }
                    }
                } else if (state == ProgramListViewModel.State.SCHEDULE_LOADED) {
                    Logger.i("Schedule loaded. ${programListViewModel.programs().size} programs found. Observing playback progress...")
                    // Removing the observer first keeps a repeated SCHEDULE_LOADED state from
                    // attaching the same observer twice.
                    playbackProgress.timestamp.removeObserver(
                        playbackProgressObserver,
                    )
                    playbackProgress.timestamp.observe(
                        lifecycleOwner,
                        playbackProgressObserver,
                    )

                    // Add a listener for ads to affect the current program
                    playbackProgress.player.videoAds.forEach { ads ->
                        // remove first to avoid adding the same listener twice
                        ads.removeListener(this@OnAir)
                        ads.addListener(this@OnAir)
                    }
                }
            }
        }

    private val playbackProgressObserver =
        Observer<Long> { timestamp ->
            if (timestamp <= 0) {
                Logger.i("Skipping playback progress due to potentially invalid timestamp: $timestamp")
                return@Observer
            }
            // A null result, meaning no program covers the timestamp, also counts as a change and
            // is reported to listeners.
            val onAirProgram = programListViewModel.programs().firstOrNull { it.isOnAir(timestamp) }
            if (onAirProgram != this.program) {
                val oldProgram = this.program
                Logger.i("Live program has changed from '${oldProgram?.title}' to '${onAirProgram?.title}'")
                this.program = onAirProgram
                val currentProgram = this.program
                onProgramChange?.invoke(oldProgram, currentProgram)
            }

            // if closer to the current program end time, re-fetch programs schedule,
            // at most once per REFETCH_THROTTLE
            if (
                onAirProgram != null &&
                onAirProgram.getScheduleDurationMs() > REFETCH_THRESHOLD &&
                ((onAirProgram.scheduleEndsAtEpoch - timestamp) < REFETCH_THRESHOLD) &&
                (SystemClock.uptimeMillis() - lastRefetchedAt) > REFETCH_THROTTLE
            ) {
                // Reached only for a program longer than REFETCH_THRESHOLD, with less than that
                // much time left, and with more than REFETCH_THROTTLE since the last load. For
                // example, a program ending at 1,000,000 seen at 995,000 has 5,000 ms left, so it
                // triggers a reload if the last one was over 20,000 ms ago.
                Logger.i("Program is close to end. Fetching schedule...")
                programListViewModel.loadSchedule()
                // The throttle uses the device's uptime clock, not the stream timestamp.
                lastRefetchedAt = SystemClock.uptimeMillis()
            }
        }

    /**
     * Starting at construction time means no reload can happen during the first REFETCH_THROTTLE
     * milliseconds.
     */
    var lastRefetchedAt = SystemClock.uptimeMillis()

    /**
     * Placed after playbackProgressObserver and lastRefetchedAt, so both are initialized before
     * setup() can reference them.
     */
    init {
        if (isEnabled) {
            setup()
        } else {
            Logger.i("ProgramList is disabled. Skipping OnAir feature init.")
        }
    }

    /**
     * The program that is currently on air.
     */
    var program: ContentItem? = null
        private set

    /**
     * Referenced channel item
     */
    val channel: ContentItem?
        get() = programListViewModel.selectedChannel()

    /**
     * The currently loaded schedule.
     */
    val schedule: List<ContentItem>
        get() = programListViewModel.programs()

    var onProgramChange: ((oldProgram: ContentItem?, currentProgram: ContentItem?) -> Unit)? = null

    /**
     * Changed only by ad pod events; the timestamp observer never reads it.
     */
    var isAdBeingPlayed = false
        private set

    val ad: VideoAds.AdInfo? = null

    companion object {
        const val REFETCH_THRESHOLD = 10000L
        const val REFETCH_THROTTLE = 20000L
    }

    override fun onAdEvent(
        videoAds: VideoAds,
        event: VideoAds.AdEvent,
        adInfo: VideoAds.AdInfo
    ) {
        // A pod start reports the current program as replaced by null, and pod completion reports
        // it back; all other ad events are ignored.
        if (event == VideoAds.AdEvent.AD_POD_START) {
            isAdBeingPlayed = true
            onProgramChange?.invoke(program, null)
        } else if (event == VideoAds.AdEvent.AD_POD_COMPLETE) {
            isAdBeingPlayed = false
            onProgramChange?.invoke(null, program)
        }
    }
}
