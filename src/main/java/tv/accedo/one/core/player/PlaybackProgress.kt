/*
 * Publishes the playback position and wall-clock timestamp of a VideoPlayerSession as LiveData,
 * polling them on the main looper every intervalMillis while playback runs. It also exposes an
 * ended flag. It registers itself as a listener at construction, and player state callbacks start
 * or stop the polling loop. Most stops take one final reading so observers see where playback
 * halted.
 */
package tv.accedo.one.core.player

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.plugins.PluginLoader.VideoPlayerSession
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/**
 * A helper class that provides a progress report of the playback session.
 */
class PlaybackProgress(
    val player: VideoPlayerSession,
    val intervalMillis: Long = 1000L,
) : VideoPlayer.PlayerListener {

    private val _progress: MutableLiveData<Long> = MutableLiveData()
    val progress: LiveData<Long> = _progress

    private val _timestamp: MutableLiveData<Long> = MutableLiveData()
    val timestamp: LiveData<Long> = _timestamp

    private val _ended = MutableLiveData(false)
    val ended: LiveData<Boolean> = _ended

    /**
     * The main looper keeps reportProgress on the main thread, which assigning
     * MutableLiveData.value requires.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun reportProgress() {
        val position = player.videoPlayer.currentPosition.toLong()
        // Emits only on change; for example, a paused player at 5000 ms yields one update, not one
        // per tick.
        if (_progress.value == null || _progress.value != position) {
            _progress.value = position
        }
        val unixTimeMs = player.videoPlayer.currentUnixTimeMs
        if (_timestamp.value == null || _timestamp.value != unixTimeMs) {
            _timestamp.value = unixTimeMs
        }
    }

    /**
     * Removing before running keeps repeated starts from creating parallel loops; run() reports
     * immediately and schedules the next tick.
     */
    private fun start() {
        // Ensure no duplicate callbacks
        handler.removeCallbacks(progressRunnable)

        progressRunnable.run()
    }

    private fun stop() {
        // Remove the callback to stop progress reports
        handler.removeCallbacks(progressRunnable)
        reportProgress()
    }

    /**
     * Initialized before the init block, so a state change delivered during addListener already
     * finds the runnable.
     */
    private val progressRunnable =
        object : Runnable {
            override fun run() {
                reportProgress()
                // Reschedules itself, so the loop lasts until removeCallbacks is called.
                handler.postDelayed(this, intervalMillis)
            }
        }

    init {
        player.videoPlayer.addListener(this)
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
        // 1 = idle, 2 = buffering, 3 = ready, 4 = ended
        when {
            playbackState == 3 && playWhenReady -> {
                start()
            }
            playbackState == 3 && !playWhenReady -> {
                stop()
            }
            playbackState == 2 -> {
                stop()
            }
            playbackState == 1 -> {
                // Idle halts polling without a final report.
                handler.removeCallbacks(progressRunnable)
            }
            // State 6 restarts polling the same way as ready with playWhenReady.
            playbackState == 6 -> {
                start()
            }
            playbackState == 4 -> {
                // Nothing here resets this to false, so it stays true for this instance.
                _ended.value = true
                stop()
            }
        }
    }
}
