package app.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * A basic [RecyclerView.ItemDecoration] which can draw divider between the items in order
 * to draw a list.
 *
 * @param dividerColor Color of the Divider
 * @param dividerHeightPx Height of the Divider
 * @param paddingPx padding value (start and end). Application to both ends. If greater than '0' then the divider is shorten
 * @param dividerAboveFirstItem Should draw a divider above the first item. By default is true, so the list's start will have a divider too
 * @param dividerBelowLastItem Should draw a divider below the last item. By default is true, so the list's end will have a divider too
 */
class ListDividerDecoration(
        @ColorInt dividerColor: Int,
        private val dividerHeightPx: kotlin.Int = 0,
        private val paddingPx: kotlin.Int = 0,
        private val dividerAboveFirstItem: Boolean = true,
        private val dividerBelowLastItem: Boolean = true
) : RecyclerView.ItemDecoration() {

    /**
     * One paint is shared by every divider. FILL makes drawRect paint a solid bar.
     */
    private val dividerPaint = Paint().apply {
            color = dividerColor
        style = Paint.Style.FILL
    }

    /**
     * Room for a divider is reserved above every item, including the first even when
     * dividerAboveFirstItem is false. Only the last adapter item also gets room below.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        outRect.top = dividerHeightPx

        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.bottom = dividerHeightPx
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        val childCount = parent.childCount
        val paddingLeft = paddingPx
        // The right end is measured from the parent's width, so paddingPx shortens both ends
        // equally. With width 1080 and padding 16, dividers run from 16 to 1064.
        val paddingRight = parent.width - paddingPx

        (0 until childCount).forEach { position ->
            val view = parent.getChildAt(position)
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams

            // The adapter position is checked, so dividerAboveFirstItem applies to adapter item 0,
            // not to the topmost attached child.
            if (parent.getChildAdapterPosition(view) > 0 || dividerAboveFirstItem) {
                // The divider fills the band above the child, ending at the outer edge of its top
                // margin.
                val bottom = view.top - layoutParams.topMargin

                drawDivider(
                    canvas = canvas,
                    paddingLeft = paddingLeft,
                    top = bottom - dividerHeightPx,
                    paddingRight = paddingRight,
                    bottom = bottom
                )
            }

            // Drawn just below the last attached child, past its bottom margin.
            if (position == childCount - 1 && dividerBelowLastItem) {
                val bottom = view.bottom + layoutParams.bottomMargin
                drawDivider(
                    canvas = canvas,
                    paddingLeft = paddingLeft,
                    top = bottom,
                    paddingRight = paddingRight,
                    bottom = bottom + dividerHeightPx
                )
            }
        }
    }

    private fun drawDivider(canvas: Canvas, paddingLeft: kotlin.Int, top: kotlin.Int, paddingRight: kotlin.Int,
                            bottom: kotlin.Int) {
        canvas.drawRect(
            paddingLeft.toFloat(),
            top.toFloat(),
            paddingRight.toFloat(),
            bottom.toFloat(),
            dividerPaint
        )
    }
}
