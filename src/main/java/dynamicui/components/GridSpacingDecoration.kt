/*
 * Adds a gutter after every item except the last, on the right for horizontal lists or at the
 * bottom for vertical ones, so gaps appear only between items.
 */
package dynamicui.components

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class GridSpacingDecoration(
    private val gutter: Int,
    @RecyclerView.Orientation private val orientation: Int = RecyclerView.HORIZONTAL
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        // With 4 items, positions 0 to 2 get the gutter and position 3 does not.
        val isLast = parent.getChildAdapterPosition(view) == state.itemCount - 1

        // Left and top are always zero, so the first item sits flush with the list's start.
        outRect.left = 0
        outRect.top = 0

        if (orientation == RecyclerView.HORIZONTAL && !isLast) {
            outRect.right = gutter
        }
        if (orientation == RecyclerView.VERTICAL && !isLast) {
            outRect.bottom = gutter
        }
    }
}
