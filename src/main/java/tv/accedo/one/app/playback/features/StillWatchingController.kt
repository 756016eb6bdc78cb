package tv.accedo.one.app.playback.features

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import app.user3.ConfigRepository
import app.logging.Logger
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.dialogs.OneStillWatchingDialogFragment
import util.isSupportedDevice

/**
 * Shows a still-watching dialog after a configured inactivity period; if it is not answered within
 * 30 seconds, onExpired is called.
 */
class StillWatchingController(
    private val configRepository: ConfigRepository,
    private val fragment: Fragment
) {
    /**
     * Still watching settings from the app's remote config.
     */
    private val stillWatchingConfig = configRepository.getConfig().featureConfig.playback.stillWatchingLive

    /**
     * The dialog to use for asking the user to continue watching their live content.
     */
    private val dialog = OneStillWatchingDialogFragment.create("LIVE").also {
        // In case the user says "yes" then we just hide the dialog and reset the timer.
        it.setOnContinueListener {
            // The dismissal comes before the reset, since the reset is skipped while the dialog is
            // visible.
            it.dialog?.dismiss()
            resetInactivityTimer()
        }
        // In case user choose "No" then the callback set by consumers of this class is called.
        it.setOnBackListener {
            // dismissDialog also clears both pending runnables, so expiry cannot fire again after
            // this.
            onExpired?.invoke(this)
            dismissDialog()
        }
    }

    /**
     * Handle delayed tasks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Task to show the dialog as a result of inactivity.
     */
    private val showDialogRunnable = Runnable { showDialog() }

    /**
     * Task to hide the dialog and stop playback.
     */
    private val expiryRunnable = Runnable { onTimeoutExpired() }

    /**
     * Callback triggered to stop playback on the consuming code.
     */
    var onExpired: ((StillWatchingController) -> Unit)? = null

    /**
     * Whether the class can perform its jobs. Requires the feature to be enabled in the config and
     * a supported device.
     */
    private fun isEnabled(): Boolean {
        return stillWatchingConfig.enabled && fragment.context.isSupportedDevice()
    }

    /**
     * In case [isEnabled], watch the live session time to start measuring inactivity.
     */
    fun startMonitoring() {
        if (!isEnabled()) return

        // Each live session time emission counts as activity and restarts the timers.
        OneApplication.sessionTimeData.observe(fragment.viewLifecycleOwner) { resetInactivityTimer() }
    }

    private fun resetInactivityTimer() {
        // While the dialog is shown, activity does not restart the timers; only an answer or
        // expiry ends it.
        if (dialog.isVisible) return

        handler.removeCallbacks(showDialogRunnable)
        handler.removeCallbacks(expiryRunnable)
        // For example, a threshold of 600000 ms shows the dialog at 600 s and expires at 630 s.
        handler.postDelayed(showDialogRunnable, stillWatchingConfig.inactivityThresholdMillis)
        handler.postDelayed(
            expiryRunnable,
            stillWatchingConfig.inactivityThresholdMillis + 30 * 1000
        )
    }

    private fun showDialog() {
        dialog.show(fragment.childFragmentManager, null)

        Logger.info("Inactivity time expired: ${stillWatchingConfig.inactivityThresholdMillis}ms, showing still watching dialog.")
    }

    private fun onTimeoutExpired() {
        onExpired?.invoke(this)
        dismissDialog()

        Logger.info("30 seconds expired, hiding still watching dialog and trigger playback stop.")
    }

    /** Stops the inactivity timers and closes the dialog, as when playback ends or an error shows. */
    fun stop() = dismissDialog()

    private fun dismissDialog() {
        if (dialog.isVisible) {
            dialog.dismiss()
        }

        handler.removeCallbacks(showDialogRunnable)
        handler.removeCallbacks(expiryRunnable)
    }
}
