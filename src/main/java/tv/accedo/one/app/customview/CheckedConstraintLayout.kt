/*
 * Keeps a checked flag and exposes it as the android state_checked drawable state, so state-list
 * backgrounds and duplicated child states can react to it.
 */
package tv.accedo.one.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A custom [ConstraintLayout] that implements the [Checkable] interface.
 *
 * Useful wrapping UI elements that need to match the correct selected state styles.
 */
class CheckedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), Checkable {

    private var checked: Boolean = false

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is requested so mergeDrawableStates has room to add state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        // Only a real change refreshes the drawable state, so repeated calls with the same value
        // do no work.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        setChecked(!checked)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )
    }
}
