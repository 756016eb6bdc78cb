/*
 * Shows the status and navigation bars and hides them again after a timeout. showAndScheduleHide
 * shows the bars, drops any pending hide on the root view and posts a new one timeoutMillis later,
 * so repeated calls push the hide back. A changed timeout applies only to hides scheduled after
 * the change.
 */
package app.playback

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.view.View
import android.view.Window

/**
 * Handles auto-hiding of system bars with configurable timeout
 */
internal class SystemBarsAutoHider(
    private val window: Window,
    private var timeoutMillis: Long = 3000
) {

    private val hideRunnable: Runnable = Runnable { onTimeout() }

    fun setTimeoutMillis(millis: Long) {
        this.timeoutMillis = millis
    }

    fun showAndScheduleHide() {
        setSystemBarsVisible(true)
        // Schedule the hide
        val decorView: View = window.decorView.rootView
        // Removing the pending hide first means at most one hide is queued, so the bars stay up
        // for a full timeout after the latest call.
        decorView.removeCallbacks(hideRunnable)
        decorView.postDelayed(hideRunnable, timeoutMillis)
    }

    private fun onTimeout() {
        setSystemBarsVisible(false)
    }

    /**
     * Shows or hides the system bars
     */
    fun setSystemBarsVisible(visible: Boolean) {

        // A new controller is built on every call, so the behavior is reapplied each time the bars
        // are shown or hidden.
        val controller: WindowInsetsControllerCompat =
            WindowInsetsControllerCompat(
            window,
            window.decorView
        )
        controller.systemBarsBehavior = 0x2

        if (visible) {
            // Status and navigation bars are always shown or hidden together, never separately.
            controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        }
    }
}
