/*
 * Shows a countdown in a TextView, one step per second, and hands the queued content item to a
 * callback when it runs out. start resets the count and the item, then runs the tick runnable
 * directly. Each tick rewrites the text, then either reposts itself one second later or, once one
 * second or less remains, stops and fires onCountdownFinished. hide and cancelCallbacks drop
 * pending ticks, and resumeCountdown restarts ticking only while seconds remain.
 */
package app.playback

import android.view.View
import android.widget.TextView
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.ContentItem

class CountdownController(private val countdownTextView: TextView, private val countdownTranslationKey: String) {
    /**
     * Stays at Int.MAX_VALUE until start sets a real count, and is reset to 0 once the countdown
     * finishes.
     */
    private var remainingSeconds = Int.MAX_VALUE
    private var nextContentItem: ContentItem? = null
    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            updateText()
            // For start(3) the text shows 3, then 2 a second later, then 1 on the next tick, which
            // finishes at once, so the callback fires about two seconds after start.
            if (remainingSeconds <= 1) {
                cancelCallbacks()
                remainingSeconds = 0
                // The non-null assertion requires that start has stored an item before the count
                // reaches one.
                onCountdownFinished?.invoke(nextContentItem!!)
                return
            }
            // The text is written before the decrement, so each displayed value is the one that
            // was current when the tick ran.
            textView.postDelayed(this, 1000)
            remainingSeconds--
        }
    }

    var onCountdownFinished: ((ContentItem) -> Unit)? = null

    val textView: TextView
        get() = countdownTextView

    /** Hides the textview and cancels the countdown. */
    fun hide() {
        cancelCallbacks()
        countdownTextView.visibility = View.INVISIBLE
    }

    fun resumeCountdown() {
        // After a finished countdown the count is 0, so resuming does nothing until start is
        // called again.
        if (remainingSeconds > 0) {
            tickRunnable.run()
        }
    }

    fun start(counter: Int, nextContentItem: ContentItem) {
        // Removing pending ticks first keeps a restart from leaving two self-posting chains
        // running at once.
        cancelCallbacks()
        remainingSeconds = counter
        this.nextContentItem = nextContentItem
        tickRunnable.run()
    }

    fun cancelCallbacks() {
        countdownTextView.removeCallbacks(tickRunnable)
    }

    fun updateText() {
        countdownTextView.text = GlobalBindingContext.tr(countdownTranslationKey, count = remainingSeconds)
        countdownTextView.visibility = View.VISIBLE
    }
}
