/*
 * Adds a checked flag to an image button and exposes it as the state_checked drawable state, so a
 * selector drawable can switch image whenever setChecked or toggle changes the flag.
 */
package tv.accedo.one.app.customview.textinput

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton

/**
 * An image button with a checked state (the password visibility toggle of [OneTextInputView]).
 */
class CheckableImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.imageButtonStyle,
) : AppCompatImageButton(context, attrs, defStyleAttr), Checkable {

    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // An unchanged value skips the redraw; a change refreshes the drawable state, which
        // rebuilds it through onCreateDrawableState.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One spare slot is requested so state_checked can be merged in without the array having
        // to grow.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }
}
