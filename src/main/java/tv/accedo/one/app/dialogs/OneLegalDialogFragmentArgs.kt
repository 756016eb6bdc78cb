/*
 * Holds the legal dialog's navigation argument mode, which defaults to DISPLAY, and converts it to
 * and from a Bundle under the key mode.
 */
package tv.accedo.one.app.dialogs

import android.os.Bundle
import androidx.navigation.NavArgs

data class OneLegalDialogFragmentArgs(val mode: String = "DISPLAY") : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OneLegalDialogFragmentArgs {
            bundle.classLoader = OneLegalDialogFragmentArgs::class.java.classLoader
            return OneLegalDialogFragmentArgs(
                if (bundle.containsKey("mode")) {
                    bundle.getString("mode") ?: throw IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.")
                } else "DISPLAY",
            )
        }
    }

    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("mode", this.mode)
        return result
    }
}
