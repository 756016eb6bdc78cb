package tv.accedo.one.app.more

import android.content.Context
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.focus.CheckedRecyclerView
import tv.accedo.one.core.model.config.MoreItem
import app.util.findFocusRoot
import ui.style.isDescendantOf

/**
 * A RecyclerView that:
 * - Retains the last focused item.
 * - Tracks the vertical scroll offset and scrolls when focus would leave the view vertically.
 */
class MoreRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : CheckedRecyclerView(context, attrs, defStyle) {

    private var lastFocusedItem: MoreItem? = null
    private var scrollOffset = 0

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The list itself never holds focus, so incoming focus goes through
        // onRequestFocusInDescendants to a child.
        isFocusable = false
        isFocusableInTouchMode = false
    }

    /**
     * Retrieves the first focusable child.
     *
     * Used as a fallback when no item has received focus within this view.
     */
    private fun findFirstFocusableChild() = children.firstOrNull { it.hasFocusable() }

    /**
     * Retrieves a child who is tagged as the last focused item.
     */
    private fun findLastFocusedChild() = lastFocusedItem?.let { focused ->
        children.firstOrNull { view -> view.tag == focused }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // A positive offset means the list has scrolled away from the top. For example, scrolling
        // down 300 and then up 300 returns it to 0.
        scrollOffset += dy
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // Use cross search for left-right.
        if (focused != null && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)) {
            // Focus cross search returns null if no view is found. (ref: FocusFinder#findNextFocus)
            val focusFinder = FocusFinder.getInstance()
            (focusFinder.findFocusRoot(this))?.let { root ->
                focusFinder.findNextFocus(root as ViewGroup, focused, direction)
            }?.let { return it }
        }
        // Use default search behaviour; when focus would leave this view, scroll and keep the current focus.
        val foundField = super.focusSearch(focused, direction)
        // When the default search lands outside this view, DOWN scrolls by 300 px and keeps the
        // current focus.
        if (!foundField.isDescendantOf(this)) {
            when {
                direction == View.FOCUS_DOWN -> {
                    smoothScrollBy(0, 300)
                    return focused
                }
                // UP scrolls only while scrollOffset is above 0; at the top, focus is allowed to
                // leave the view.
                direction == View.FOCUS_UP && scrollOffset > 0 -> {
                    smoothScrollBy(0, -300)
                    return focused
                }
            }
        }
        return foundField
    }

    override fun onRequestFocusInDescendants(
        direction: Int, previouslyFocusedRect: Rect?,
    ): Boolean {
        // Attempt to recover focus using the following logic:
        // 1. Request focus on the checked child, if any.
        // 2. Retrieve the lastly focused element and attempt focus on it.
        // 3. Attempt to focus on the first focusable child.
        // 4. Use fallback from super.
        (this.checkedChild ?: findLastFocusedChild() ?: findFirstFocusableChild())?.let { focus ->
            focus.requestFocus(direction)
            // Sent so accessibility services announce the item that received focus.
            focus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            return true
        }
        // Default to super.
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

/**
 * Saved state holding the last focused item.
 *
 */
private class SavedState(
    private val parcelable: Parcelable?, val lastFocused: MoreItem?,
) : View.BaseSavedState(parcelable) {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match createFromParcel: the super state first, then the last
        // focused item.
        out.writeParcelable(parcelable, flags)
        out.writeParcelable(lastFocused, flags)
    }

    private class SavedStateCreator : Parcelable.Creator<SavedState> {
        override fun createFromParcel(parcel: Parcel) = SavedState(
            parcel.readParcelable(SavedState::class.java.classLoader),
            parcel.readParcelable(SavedState::class.java.classLoader),
        )

        override fun newArray(size: Int) = kotlin.arrayOfNulls<SavedState>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SavedState> = SavedStateCreator()
    }
}

    /**
     * The cast assumes the state came from onSaveInstanceState here; any other Parcelable throws
     * ClassCastException.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as SavedState).let { saved ->
            super.onRestoreInstanceState(saved.superState)
            lastFocusedItem = saved.lastFocused
        }
    }

    override fun onSaveInstanceState(): Parcelable =
        SavedState(super.onSaveInstanceState(), lastFocusedItem)

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        // A child whose tag is not a MoreItem resets this to null. The restore step only finds
        // attached children whose tag equals this item.
        lastFocusedItem = child?.tag as? MoreItem
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        super.setAdapter(adapter)
        // The item may not exist in the new adapter, so the remembered focus is dropped.
        lastFocusedItem = null
        scrollOffset = 0
    }

    companion object
}
