/*
 * Navigation arguments for the More items screen, with conversion to and from a Bundle. title is
 * required. internalId defaults to an empty string, applyPadding defaults to true, and
 * requestFirstFocus defaults to false. toBundle always writes all four keys, so
 * fromBundle(toBundle()) rebuilds equal arguments.
 */
package app.more

import android.os.Bundle
import androidx.navigation.NavArgs

data class MoreItemsFragmentArgs(
    val title: String,
    val internalId: String = "",
    val applyPadding: Boolean = true,
    val requestFirstFocus: Boolean = false,
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MoreItemsFragmentArgs {
            // The class loader is set before any value is read from the bundle.
            bundle.classLoader = MoreItemsFragmentArgs::class.java.classLoader
            return MoreItemsFragmentArgs(
                if (bundle.containsKey("title")) {
                    // A present but null title is rejected, just like a missing one.
                    bundle.getString("title")
                        ?: throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
                } else {
                    // There is no default for title, so a bundle without it cannot be read.
                    throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
                },
                if (bundle.containsKey("internalId")) {
                    // A missing internalId falls back to an empty string, but an explicit null
                    // throws.
                    bundle.getString("internalId")
                        ?: throw IllegalArgumentException("Argument \"internalId\" is marked as non-null but was passed a null value.")
                } else {
                    ""
                },
                if (bundle.containsKey("applyPadding")) bundle.getBoolean("applyPadding") else true,
                if (bundle.containsKey("requestFirstFocus")) bundle.getBoolean("requestFirstFocus") else false,
            )
        }
    }

    /**
     * internalId is written even when it is empty, so it reads back as an empty string rather than
     * as missing.
     */
    fun toBundle(): Bundle =
        Bundle().apply {
            putString("title", this@MoreItemsFragmentArgs.title)
            putString("internalId", this@MoreItemsFragmentArgs.internalId)
            putBoolean("applyPadding", this@MoreItemsFragmentArgs.applyPadding)
            putBoolean("requestFirstFocus", this@MoreItemsFragmentArgs.requestFirstFocus)
        }
}
