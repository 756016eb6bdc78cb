/*
 * Draws a row of dots, one per slider item, and keeps the highlighted dot in step with a
 * RecyclerView's scrolling. update() moves the scroll listener onto the given list, stores the
 * count and a clamped start position, then asks for a new layout and draw. Each scroll runs
 * updateSelected, which picks the current item and redraws only when it changes. onMeasure sizes
 * the view to all dots plus padding, and onDraw paints them left to right at the same spacing.
 */
package sliderview.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.accedo.one.app.R
import kotlin.math.abs

/**
 * A row of dots, one per slider item, with the dot of the current item highlighted. The current
 * item follows the scrolling of the slider's list.
 */
class PaginationIndicatorView(context: Context) : View(context) {
    /**
     * 8dp turned into pixels; at density 2 a dot is 16px wide, as is each gap.
     */
    private val dotSize = 8f * resources.displayMetrics.density
    private val dotGap = 8f * resources.displayMetrics.density
    private val selectedColor = ContextCompat.getColor(context, R.color.accent)
    /**
     * The unselected dots are white at alpha 128 of 255, about half opacity.
     */
    private val unselectedColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.white), 128)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var recyclerView: RecyclerView? = null
    private var centerMode = false
    private var count = 0
    private var selected = 0

    /**
     * The listener is kept in a field so that the same instance can be removed from the old list
     * when update() is given a new one.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            updateSelected(recyclerView)
        }
    }

    /**
     * Shows [count] dots with the one at [position] highlighted, and follows [recyclerView]; in
     * [centerMode] the current item is the one nearest the list's centre, otherwise the first
     * visible one.
     */
    fun update(recyclerView: RecyclerView, position: Int, centerMode: Boolean, count: Int) {
        // Checks for the same list instance, so that repeated update() calls do not add the
        // listener twice.
        if (this.recyclerView !== recyclerView) {
            this.recyclerView?.removeOnScrollListener(scrollListener)
            recyclerView.addOnScrollListener(scrollListener)
            this.recyclerView = recyclerView
        }
        this.centerMode = centerMode
        this.count = count
        // With count 5, a position of 7 becomes 4; with count 0 the upper bound is raised to 0, so
        // the selection is 0 rather than the range failing.
        selected = position.coerceIn(0, (count - 1).coerceAtLeast(0))
        requestLayout()
        invalidate()
    }

    private fun updateSelected(recyclerView: RecyclerView) {
        val position = if (centerMode) {
            val center = recyclerView.width / 2
            var nearest: View? = null
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                val childCenter = (child.left + child.right) / 2
                // Keeps the child whose centre is closest to the list's centre, and the earlier
                // child on a tie. With a width of 1000, the centre is 500, so a child centred at
                // 650 wins over one at 300 (150 < 200).
                if (nearest == null || abs(childCenter - center) < abs((nearest.left + nearest.right) / 2 - center)) {
                    nearest = child
                }
            }
            // With no children laid out, the position is NO_POSITION and the selection stays as it
            // was.
            nearest?.let { recyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        } else {
            (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        }
        // Positions past the last dot are capped at count - 1, and a redraw happens only when the
        // highlighted dot changes.
        if (position != RecyclerView.NO_POSITION && count > 0) {
            val next = position.coerceAtMost(count - 1)
            if (next != selected) {
                selected = next
                invalidate()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 16px dots and gaps, three dots need 3·16 + 2·16 = 80px; zero dots need no width.
        val width = if (count > 0) count * dotSize + (count - 1) * dotGap else 0f
        setMeasuredDimension(
            resolveSize(width.toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(dotSize.toInt() + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = dotSize / 2
        val cy = paddingTop + radius
        for (i in 0 until count) {
            paint.color = if (i == selected) selectedColor else unselectedColor
            // Dot i is centred at paddingLeft + radius + i·(dotSize + dotGap); with 16px dots and
            // gaps, dot 2 sits at paddingLeft + 72.
            canvas.drawCircle(paddingLeft + radius + i * (dotSize + dotGap), cy, radius, paint)
        }
    }
}
