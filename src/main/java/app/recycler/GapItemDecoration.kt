/*
 * Gives each item half of gapPx on every side that faces another item and nothing on the outer
 * edges, so neighbours end up one full gap apart. getItemOffsets works out which layout manager
 * the RecyclerView uses and hands the rect to the grid or the linear routine. Any other layout
 * manager gets no offsets. setGap only replaces the stored value.
 */
package app.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Item decoration that applies a gap between grid or linear RecyclerView items
 *
 * @param gapPx the gap value
 */
class GapItemDecoration(private var gapPx: Int = 0) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        itemView: View,
        recyclerView: RecyclerView,
        state: RecyclerView.State
    ) {
        // A zero gap returns at once and leaves outRect exactly as it was passed in.
        if (gapPx == 0) {
            return
        }

        val itemPosition = recyclerView.getChildAdapterPosition(itemView)
        val isGridLayoutManager = recyclerView.layoutManager is GridLayoutManager

        var gridLayoutManager: GridLayoutManager? = null
        var linearLayoutManager: LinearLayoutManager? = null

        val layoutManager = recyclerView.layoutManager

        // GridLayoutManager extends LinearLayoutManager, so the grid case has to be picked first.
        // Because of the if/else, a grid never reaches the linear branch.
        if (isGridLayoutManager) {
            gridLayoutManager = layoutManager as? GridLayoutManager
        } else {
            linearLayoutManager = layoutManager as? LinearLayoutManager
        }

        when {
            gridLayoutManager != null -> applyGridOffsets(
                layoutManager = gridLayoutManager,
                outRect = outRect,
                itemPosition = itemPosition
            )

            linearLayoutManager != null -> applyLinearOffsets(
                layoutManager = linearLayoutManager,
                outRect = outRect,
                itemPosition = itemPosition
            )
        }
    }

    private fun applyGridOffsets(
        layoutManager: GridLayoutManager,
        outRect: Rect,
        itemPosition: Int
    ) {
        // Row and column come from the adapter position alone, treating every item as one span.
        // With spanCount 3 and itemCount 7, position 4 is not in the first row (4 < 3 fails), is
        // in the last row (4 >= 4), and sits in the middle column (4 % 3 = 1).
        val isFirstRow = itemPosition < layoutManager.spanCount
        val isLastRow = itemPosition >= layoutManager.itemCount - layoutManager.spanCount
        val isFirstColumn = itemPosition % layoutManager.spanCount == 0
        val isLastColumn = itemPosition % layoutManager.spanCount == layoutManager.spanCount - 1

        // The halves use integer division, so a gap of 5 becomes 2 per side and leaves 4 px
        // between items.
        outRect.top = if (isFirstRow) 0 else gapPx / 2
        outRect.bottom = if (isLastRow) 0 else gapPx / 2

        outRect.left = if (isFirstColumn) 0 else gapPx / 2
        outRect.right = if (isLastColumn) 0 else gapPx / 2
    }

    private fun applyLinearOffsets(
        layoutManager: LinearLayoutManager,
        outRect: Rect,
        itemPosition: Int
    ) {
        val isFirstItem = itemPosition == 0
        val isLastItem = itemPosition == layoutManager.itemCount - 1

        // The leading side is top or left and the trailing side is bottom or right. With gap 16
        // and three vertical items the top/bottom offsets are 0/8, 8/8 and 8/0, which gives 16
        // between each pair.
        val itemPositionOffset = if (isFirstItem) 0 else gapPx / 2
        val itemSpacePositionOffset = if (isLastItem) 0 else gapPx / 2

        when (layoutManager.orientation) {
            RecyclerView.HORIZONTAL -> {
                outRect.top = 0
                outRect.bottom = 0

                outRect.left = itemPositionOffset
                outRect.right = itemSpacePositionOffset
            }

            RecyclerView.VERTICAL -> {
                outRect.top = itemPositionOffset
                outRect.bottom = itemSpacePositionOffset

                outRect.left = 0
                outRect.right = 0
            }
        }
    }

    /**
     * The new gap applies only to offsets computed after this call.
     */
    fun setGap(gap: Int) {
        gapPx = gap
    }
}
