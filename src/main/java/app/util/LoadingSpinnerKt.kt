/*
 * Makes a progress bar show the app's loading spinner drawable, optionally tinted, wrapped in a
 * SpinnerDrawable.
 */
package app.util

import android.graphics.PorterDuff
import android.widget.ProgressBar
import app.drawable.SpinnerDrawable

fun ProgressBar.applyLoadingSpinner(tintColor: Int? = null) {
    isIndeterminate = true

    // mutate keeps the tint off other users of the same drawable.
    indeterminateDrawable = context.getDrawableSafe("loading_spinner")?.mutate()?.let { drawable ->
        tintColor?.let {
            drawable.setTint(it)
            drawable.setTintMode(PorterDuff.Mode.MULTIPLY)
        }
        SpinnerDrawable(drawable)
    }
}
