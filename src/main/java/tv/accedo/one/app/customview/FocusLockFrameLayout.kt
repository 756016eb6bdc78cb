/*
 * Overrides focus search so an upward move with no target falls back to the first focusable in
 * this layout, then passes the chosen view through resolveNextFocus.
 */
package tv.accedo.one.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ui.style.resolveNextFocus

class FocusLockFrameLayout : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStylesRes: Int) : super(context, attrs, defStyleAttr, defStylesRes)

    override fun focusSearch(focused: View?, direction: Int): View? {
        var nextFocus = super.focusSearch(focused, direction)
        // Only upward searches get the fallback; other directions keep the parent's null result.
        if (nextFocus == null && direction == View.FOCUS_UP) {
            nextFocus = getFocusables(direction).firstOrNull()
        }
        return resolveNextFocus(focused, nextFocus, direction)
    }
}
