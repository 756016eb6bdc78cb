package app.recycler

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * Keeps items centred in a list wider than one item's max width. Margins are written into the
 * child's layout params; outRect is left unchanged.
 */
class CenteredMaxWidthDecoration(
    val context: Context,
    private val scrollToCenter: Boolean,
    @DimenRes
    private val itemHorizontalSpaceRes: kotlin.Int,
    @DimenRes
    private val itemMaxWidthRes: kotlin.Int
) : RecyclerView.ItemDecoration() {

    private val itemHorizontalSpacePx = context.resources.getDimensionPixelSize(itemHorizontalSpaceRes)
    private val itemMaxWidthPx = context.resources.getDimensionPixelSize(itemMaxWidthRes)
    /**
     * Set item spacing horizontally and apply extra spacing if the [androidx.recyclerview.widget.RecyclerView] width is bigger than
     * the items total width.
     *
     * @param outRect Rect to receive the output.
     * @param view    The child view to decorate
     * @param parent  RecyclerView this ItemDecoration is decorating
     * @param state   The current state of RecyclerView.
     */

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State) {

        val layoutManager = parent.layoutManager ?: return

        val itemCount = layoutManager.itemCount
        val position = parent.getChildAdapterPosition(view)

        // With no items there is nothing to space.
        if (itemCount == 0) return

        var scrollMarginLeft = 0
        var scrollMarginRight = 0
        var centerMarginLeft = 0
        var centerMarginRight = 0
        var extraMarginLeft = 0
        var extraMarginRight = 0

        if (itemCount > 1) {
            // Each inner edge gets half the gap, so two neighbours add up to the full gap. A 20px
            // gap gives 10 + 10.
            scrollMarginLeft = if (position > 0) itemHorizontalSpacePx / 2 else 0
            scrollMarginRight = if (position < itemCount - 1) itemHorizontalSpacePx / 2 else 0
        }

        val parentWidth = parent.width - parent.paddingLeft - parent.paddingRight

        if (parentWidth > itemMaxWidthPx) {
            //the parent is bigger than the max width

            val totalWidth = itemCount * itemMaxWidthPx + itemHorizontalSpacePx * (itemCount - 1)

            if (scrollToCenter) {
                // Example: a 1000px parent with a 300px max width gives 350px on the outer side of
                // the first and last item, so either can be scrolled to the centre.
                centerMarginLeft = if (position == 0) (parentWidth - itemMaxWidthPx) / 2 else 0
                centerMarginRight = if (position == itemCount - 1) (parentWidth - itemMaxWidthPx) / 2 else 0
            }

            // Example: 2 items of 300px with a 20px gap total 620px. In a 1000px parent each outer
            // end gets 190px, which centres the group.
            if (parentWidth > totalWidth) {
                //...in this case the parent is bigger than the total width → Extra margin needed
                extraMarginLeft = if (position == 0) (parentWidth - totalWidth) / 2 else 0
                extraMarginRight = if (position == itemCount - 1) (parentWidth - totalWidth) / 2 else 0
            }
        }

        // The outer margin takes the larger of the centring and the extra margin, never their sum.
        val marginLeft = scrollMarginLeft + max(centerMarginLeft, extraMarginLeft)
        val marginRight = scrollMarginRight + max(centerMarginRight, extraMarginRight)

        (view.layoutParams as? RecyclerView.LayoutParams)?.apply {
            leftMargin = marginLeft
            rightMargin = marginRight
        }
    }
}
