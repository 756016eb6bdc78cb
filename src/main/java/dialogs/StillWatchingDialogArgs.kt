/*
 * Holds the navigation arguments for the still-watching dialog: a single dialog type string that
 * defaults to "VOD". toBundle always writes the "dialogType" key, and fromBundle reads it back.
 * Equality and the hash code depend only on dialogType.
 */
package dialogs

import android.os.Bundle
import androidx.navigation.NavArgs

data class StillWatchingDialogArgs(
    val dialogType: String = "VOD" // Default value is VOD
) : NavArgs {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StillWatchingDialogArgs) return false
        if (dialogType != other.dialogType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialogType.hashCode()
        return result
    }

    override fun toString(): String {
        return "OneStillWatchingDialogFragmentArgs(dialogType=$dialogType)"
    }

    // Convert the args into a bundle.
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString("dialogType", dialogType)
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): StillWatchingDialogArgs {
            bundle.classLoader = StillWatchingDialogArgs::class.java.classLoader
            // An absent key falls back to "VOD", but a key that is present with a null value
            // throws IllegalArgumentException instead of taking the default.
            val dialogType = if (bundle.containsKey("dialogType")) {
                bundle.getString("dialogType") ?: throw IllegalArgumentException("Argument \"dialogType\" is marked as non-null but was passed a null value.")
            } else {
                "VOD" // default
            }
            return StillWatchingDialogArgs(dialogType)
        }
    }
}
