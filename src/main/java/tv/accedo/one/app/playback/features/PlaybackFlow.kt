package tv.accedo.one.app.playback.features

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.playback.VideoPlayerViewModel
import app.plugins.PluginLoader
import app.plugins.contentPositionSeconds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/**
 * Reports playback resumes and interruptions to the [viewModel], based on the player state and
 * the lifecycle of [lifecycleOwner].
 */
class PlaybackFlow(
  val lifecycleOwner: LifecycleOwner,
  val viewModel: VideoPlayerViewModel,
  val player: PluginLoader.VideoPlayerSession
) : VideoPlayer.PlayerListener {

  companion object {
    /**
     * For throttling status requests. Measured in milliseconds.
     */
    const val THROTTLE_TIMING = 1500L

    private const val RESUMED = 1
    private const val INTERRUPTED = 2
    private const val UNKNOWN = 0
  }

  private var pendingStatus = UNKNOWN
  private var currentStatus = UNKNOWN
  private var pendingContentPositionSeconds = 0

  /**
   * Flag to mark if the stream has ended.
   */
  private var hasEnded = false

  private val handler = Handler(Looper.getMainLooper())

  /**
   * Reports only a change from the last delivered status; pendingStatus returns to UNKNOWN after
   * each run.
   */
  private var runnable = Runnable {
    if (currentStatus != pendingStatus) {
      currentStatus = pendingStatus
      pendingStatus = UNKNOWN
      when (currentStatus) {
        // An ended stream moves to the end marker instead of reporting an interruption.
        INTERRUPTED -> if (hasEnded) {
          viewModel.seekToEndMarker()
        } else {
          viewModel.sendPlaybackInterrupt(pendingContentPositionSeconds)
        }
        RESUMED -> viewModel.sendPlaybackResume()
      }
    }
  }

  private val lifecycleEventObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_CREATE -> player.videoPlayer.addListener(this)
      // Lifecycle changes are forwarded only after a status has been delivered, so starting the
      // screen alone reports nothing.
      Lifecycle.Event.ON_START -> if (currentStatus != UNKNOWN) {
        requestStatus(RESUMED)
      }
      Lifecycle.Event.ON_STOP -> if (currentStatus != UNKNOWN) {
        requestStatus(INTERRUPTED)
      }
      Lifecycle.Event.ON_DESTROY -> player.videoPlayer.removeListener(this)
      else -> Unit // ON_RESUME, ON_PAUSE and ON_ANY are ignored
    }
  }

  init {
    // Adding the observer replays events up to the owner's current state, so ON_CREATE still
    // registers the player listener.
    lifecycleOwner.lifecycle.addObserver(lifecycleEventObserver)
  }

  private fun requestStatus(newStatus: Int, throttle: Boolean = true) {
    // The position is taken at request time, not when the delayed report runs.
    pendingContentPositionSeconds =
      player.contentPositionSeconds(player.videoPlayer.currentPosition)
    pendingStatus = newStatus

    // Requests within 1500 ms replace each other, so only the latest one is delivered.
    handler.removeCallbacks(runnable)

    if (throttle) {
      handler.postDelayed(runnable, THROTTLE_TIMING)
    } else if (!throttle) {
      handler.post(runnable)
    }
  }

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    super.onPlayerStateChanged(playWhenReady, playbackState)
    // Ready state (3) after the end means the user sought back or replayed the stream.
    if (playbackState == 3) {
      hasEnded = false
    }
    // While currentStatus is UNKNOWN only interruptions are requested, so the first delivered
    // status is never a resume.
    when {
      // Ready state (3) while playing: the playback is ongoing.
      playbackState == 3 && playWhenReady && currentStatus != UNKNOWN
      -> requestStatus(RESUMED)
      // Ready state (3) while not playing: the playback is halted.
      playbackState == 3 && !playWhenReady && currentStatus != INTERRUPTED
      -> requestStatus(INTERRUPTED)
      // Ended state (4)
      playbackState == 4 -> {
        hasEnded = true
        // Posted without the throttle delay so the end is reported at once.
        requestStatus(INTERRUPTED, false)
      }
    }
  }
}
