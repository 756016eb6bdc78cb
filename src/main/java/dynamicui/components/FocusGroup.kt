/*
 * Makes a view group take focus as a single unit and, when focus enters it, hands focus to the
 * child last focused in that group. Positions are kept per focusGroupId in companion maps shared
 * by every instance, so groups with the same id share one memory. The host view group forwards its
 * focus hooks here, and two of them take a superDelegate for the default behavior.
 */
package dynamicui.components

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.gridlayout.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView
import viewfactory.ViewTags
import kotlin.math.min

internal class FocusGroup(private val viewGroup: ViewGroup, var focusGroupId: Int) {
    init {
        with(viewGroup) {
            isFocusable = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    fun addFocusables(
        views: ArrayList<View>?,
        superDelegate: () -> Unit,
    ) {
        // While the group lacks focus it offers only itself as a focus target. Once focus is
        // inside, the default lets focus move among its children.
        if (!viewGroup.hasFocus()) {
            views?.add(viewGroup)
        } else {
            superDelegate()
        }
    }

    /**
     * A RecyclerView ignores row and treats column as an adapter position. A GridLayout matches
     * both tags and falls back to its first child. Any other group uses column as a child index.
     */
    fun findViewAt(column: Int, row: Int): View? = when (viewGroup) {
        is RecyclerView -> viewGroup.layoutManager?.findViewByPosition(column)
        is GridLayout -> {
            viewGroup.children.firstOrNull {
                (it.getTag(ViewTags.column) == column) && (it.getTag(ViewTags.row) == row)
            } ?: viewGroup.getChildAt(0)
        }
        else -> viewGroup.getChildAt(column)
    }

    val columnCount
        get() = when (viewGroup) {
            is RecyclerView -> viewGroup.layoutManager?.itemCount ?: 0
            is GridLayout -> viewGroup.columnCount
            else -> viewGroup.childCount
        }

    val rowCount
        get() = when (viewGroup) {
            is GridLayout -> viewGroup.rowCount
            else -> 1
        }

    fun onRequestFocusInDescendants(
        direction: Int,
        previouslyFocusedRect: Rect?,
        superDelegate: () -> Boolean,
    ): Boolean {
        // Remembered positions are clamped to the current size. For example, a remembered column 7
        // with 5 items becomes 4.
        val column = min(columnCount - 1, columnMemory[focusGroupId] ?: 0)
        val row = min(rowCount - 1, rowMemory[focusGroupId] ?: 0)

        return findViewAt(column, row)?.let<View, Boolean> {
            // If the remembered child refuses focus, the default search runs.
            it.requestFocus(direction, previouslyFocusedRect) || superDelegate()
        } ?: run {
            // The remembered child is not available yet; retry once after a short delay
            viewGroup.postDelayed({ findViewAt(column, row)?.requestFocus() ?: superDelegate() }, 50L)
            // Focus was not taken during this call, so it reports failure; the delayed retry may
            // still take focus.
            false
        }
    }

    fun rememberFocusedChild(child: View?) {
        // The stored value is an adapter position for RecyclerView, a column tag for GridLayout,
        // and a child index otherwise.
        val indexOfChild = when (viewGroup) {
            is RecyclerView -> child?.let { viewGroup.getChildViewHolder(it).bindingAdapterPosition } ?: 0
            is GridLayout -> {
                child?.getTag(ViewTags.column) as? Int ?: 0
            }
            else -> viewGroup.indexOfChild(child)
        }

        columnMemory[focusGroupId] = indexOfChild

        // Row memory changes only for multi-row grids, and the clamp on read handles any leftover
        // row value.
        if (viewGroup is GridLayout && viewGroup.rowCount > 1) {
            rowMemory[focusGroupId] = (child?.getTag(ViewTags.row) as? Int) ?: 0
        }
    }

    companion object {
        /**
         * These maps are never cleared here, so remembered positions last as long as the class
         * stays loaded.
         */
        val columnMemory = mutableMapOf<Int, Int>()
        val rowMemory = mutableMapOf<Int, Int>()

        /** The remembered (column) position of each group, by focusGroupId. */
        fun savedPositions(): MutableMap<Int, Int> = columnMemory
    }
}
