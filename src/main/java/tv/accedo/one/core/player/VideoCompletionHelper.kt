package tv.accedo.one.core.player

import android.os.Handler
import android.os.Looper
import app.plugins.PluginLoader.VideoPlayerSession
import app.plugins.playbackPositionSeconds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/**
 * A helper class that provides video completion progress (25%, 50%, 75%, 100%)
 * The hit is fired as soon the progress is satisfied
 */
class VideoCompletionHelper(
    private val player: VideoPlayerSession,
    listOfPercentages: List<Int>,
    private val resumePoint: Long = 0,
) : VideoPlayer.PlayerListener {
    /**
     * This is fired when completion progress is satisfied
     * - Int: percentage
     */
    var listener: ((Float, Int) -> Unit)? = null

    /**
     * A list of percentages of completion, e.g. [25, 50, 75, 100]
     * The number passed in the listOfPercentages will be sorted in increasing order
     */
    private val sortedListOfPercentages: MutableList<Int> = listOfPercentages.toMutableList().apply {
        // Ascending order lets the loop below fire thresholds from lowest to highest.
        sort()
    }

    val handler = Handler(Looper.getMainLooper())

    /**
     * Where the playback has been resumed
     */
    private val contentResumePercent: Float by lazy {
        // Computed once on first evaluation. For example, resuming at 540 s of 900 s gives 60%.
        playbackPositionSeconds(player, resumePoint).toFloat() / contentDurationSeconds * 100
    }

    private val contentDurationSeconds by lazy {
        playbackPositionSeconds(
            player,
            player.videoPlayer.duration,
        )
    }

    private val runnable: Runnable =
        object : Runnable {
            override fun run() {
                evaluateCompletion()
                handler.postDelayed(this, 1000)
            }
        }

    private fun evaluateCompletion() {
        // Returns before the lazy values are first read, so the duration is cached only once it is
        // known.
        if (player.videoPlayer.duration <= 1) {
            return
        }

        if (sortedListOfPercentages.isEmpty()) {
            return
        }

        val currentSeconds = playbackPositionSeconds(player, player.videoPlayer.currentPosition)
        // For example, 450 s of 900 s gives 50.0.
        val progress = currentSeconds.toFloat() / contentDurationSeconds * 100
        val iterator = sortedListOfPercentages.iterator()
        while (iterator.hasNext()) {
            val percent = iterator.next().toFloat()
            // If the resume point is bigger than percent, skip it
            // for example resume point = 60, 25% and 50% will be skipped and next iteration 75% will be checked, and so on
            if (contentResumePercent > percent) {
                iterator.remove()
                if (sortedListOfPercentages.isEmpty()) {
                    stopReporting()
                    break
                }
                continue
            }
            // Several thresholds can fire in one pass, for example after a seek from 20% to 80%.
            if (progress >= percent) {
                listener?.invoke(progress, percent.toInt())
                iterator.remove()
            }
            if (sortedListOfPercentages.isEmpty()) {
                stopReporting()
                break
            }
        }
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
        when (playbackState) {
            // ended, idle
            4, 1 -> {
                // Stops first, then evaluates one last time so a threshold reached right at the
                // end still fires.
                stopReporting()
                evaluateCompletion()
            }

            // ready
            3 -> {
                if (playWhenReady && !sortedListOfPercentages.isEmpty()) {
                    // Evaluate now and keep checking every second
                    runnable.run()
                }
            }

            6 -> {
                evaluateCompletion()
            }
        }
    }

    fun stopReporting() {
        // Remove the callback to stop progress reports
        handler.removeCallbacks(runnable)
    }
}
