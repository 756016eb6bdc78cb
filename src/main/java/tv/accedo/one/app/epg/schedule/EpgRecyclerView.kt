package tv.accedo.one.app.epg.schedule

import android.content.Context
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import app.ui.focus.CheckedRecyclerView
import ui.style.copyGlobalVisibleRect
import ui.style.isDescendantOf
import app.util.findAncestorOfType

class EpgRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CheckedRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Keeps focus from leaving this list for a row that belongs to a different EpgRecyclerView.
     * Moving up searches again from one item higher, and moving down keeps focus where it is.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        val next = super.focusSearch(focused, direction) ?: return null
        if (focused == null) return next
        val isDescendant = next.isDescendantOf(this)
        val isParentAccessible = next.findAncestorOfType(EpgRecyclerView::class.java) != null
        // True only when the candidate sits inside some EpgRecyclerView other than this one.
        val accessible = isParentAccessible && !isDescendant

        return when {
            accessible && direction == View.FOCUS_UP -> {

                // Find the closest focusable item above the selected
                val rect = focused.copyGlobalVisibleRect().apply {
                    val itemHeight = height()
                    // Treat the current item as sticky
                    top -= itemHeight
                    // Shifts the rect up by one item height without resizing it. For example,
                    // 300..380 becomes 220..300.
                    bottom -= itemHeight
                }
                FocusFinder.getInstance().findNextFocusFromRect(rootView as ViewGroup, rect, direction)
            }

            accessible && direction == View.FOCUS_DOWN -> {

                // The next view lies in another EpgRecyclerView outside this one, so focus stays on the current item
                focused
            }

            else -> next
        }
    }

}
