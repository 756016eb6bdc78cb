package tv.accedo.one.app.playback.features

import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import app.device.FeatureFlags
import app.logging.Logger

/**
 * Responsible to show Toast when key pressed. Only works on certain configurations.
 *
 * @property context The Context for the toast.
 */
class KeyPressToaster(private val context: Context) {
    /**
     * The flag is read on every key event, so changing it takes effect without recreating this
     * class.
     */
    private val enabled: Boolean
        get() = FeatureFlags.showPlayerKeyEvents

    /*
        Internal references needed
     */
    private var toast: Toast? = null

    fun onKeyEvent(event: KeyEvent) {
        if (!enabled) return
        if (event.action != KeyEvent.ACTION_DOWN) return

        val keyName = KeyEvent.keyCodeToString(event.keyCode)

        // The previous toast is cancelled so rapid presses replace it rather than queue behind it.
        toast?.cancel()
        toast = Toast.makeText(context, keyName, Toast.LENGTH_SHORT)
        toast?.show()

        Logger.log("Key pressed: $keyName")
    }
}
