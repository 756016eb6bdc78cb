package app.util

import android.view.FocusFinder
import android.view.View

/**
 * Finds the closest focus root by traversing up the view hierarchy.
 * Returns null if no focus root is found.
 */
fun FocusFinder.findFocusRoot(view: View): View? {
    return when {
        view.tag == "focusRoot" -> view
        // The view itself is checked before its parents. The walk stops at the first parent that
        // is not a View.
        view.parent is View -> findFocusRoot(view.parent as View)
        else -> null
    }
}
