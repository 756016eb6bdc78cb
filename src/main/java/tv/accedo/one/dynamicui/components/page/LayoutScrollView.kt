/*
 * Lays out child views in a vertical stack or stacked on top of one another, and in vertical mode
 * scrolls them itself through scrollY. Touches pass through the GestureDetector: a vertical drag
 * moves the content directly, and a fling starts the OverScroller, which computeScroll then drives
 * frame by frame. Focus changes and child rectangle requests scroll the content the same way,
 * either at once or animated. Every scroll goes through scrollTo, which clamps the offset to the
 * contentHeight found in onMeasure. Each change of scroll state goes to the single callback once.
 */
package tv.accedo.one.dynamicui.components.page

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.OverScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A container that holds its children directly and lays them out either one below another
 * ([LayoutMode.LINEAR_LAYOUT]) or on top of each other ([LayoutMode.FRAME_LAYOUT]). With
 * [ScrollMode.VERTICAL] it scrolls its content vertically, by touch and to bring a focused child
 * into view, and reports its scroll state with the RecyclerView.SCROLL_STATE_* values.
 */
open class LayoutScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : PageScrollView(context, attrs, defStyleAttr, defStyleRes) {

    enum class LayoutMode { LINEAR_LAYOUT, FRAME_LAYOUT }

    enum class ScrollMode { NONE, VERTICAL }

    private var layoutMode = LayoutMode.LINEAR_LAYOUT
    private var scrollMode = ScrollMode.VERTICAL
    private var onScrollStateChanged: ((Int) -> Unit)? = null
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    private var contentHeight = 0

    private val scroller = OverScroller(context)

    /**
     * onDown stops any running fling or animated scroll and returns true, so the detector keeps
     * receiving the rest of the gesture.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            scroller.forceFinished(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Claims the gesture only when the vertical distance exceeds the horizontal one, so
            // horizontal swipes stay with the children. Once dragging has started, every later
            // step counts whatever its direction.
            if (scrollState != RecyclerView.SCROLL_STATE_DRAGGING && Math.abs(distanceY) <= Math.abs(distanceX)) return false
            setScrollState(RecyclerView.SCROLL_STATE_DRAGGING)
            scrollTo(0, scrollY + distanceY.toInt())
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The velocity is negated because a downward finger fling lowers scrollY. The bounds
            // 0..maxScrollY() keep the fling inside the content.
            scroller.fling(0, scrollY, 0, -velocityY.toInt(), 0, 0, 0, maxScrollY())
            setScrollState(RecyclerView.SCROLL_STATE_SETTLING)
            postInvalidateOnAnimation()
            return true
        }
    })

    fun setLayoutMode(mode: LayoutMode) {
        layoutMode = mode
        requestLayout()
    }

    fun setScrollMode(mode: ScrollMode) {
        scrollMode = mode
        // Scrolling is turned off, so the content is moved back to its top.
        if (mode == ScrollMode.NONE) scrollTo(0, 0)
        requestLayout()
    }

    /** Sets the callback told each scroll state change (RecyclerView.SCROLL_STATE_*). */
    fun setOnScrollStateChanged(listener: (Int) -> Unit) {
        onScrollStateChanged = listener
    }

    /** Whether [view] lies within the visible area or the height of one more screen below it. */
    fun shouldPopulate(view: View): Boolean =
        view.bottom >= scrollY && view.top <= scrollY + 2 * height

    /**
     * The callback is told only on a real change, so repeated drag steps report DRAGGING once.
     */
    private fun setScrollState(state: Int) {
        if (scrollState != state) {
            scrollState = state
            onScrollStateChanged?.invoke(state)
        }
    }

    /**
     * For example, contentHeight 2000, height 800 and padding 50+50 leave 700 visible pixels, so
     * the limit is 1300. Content shorter than the visible area gives 0.
     */
    private fun maxScrollY() = (contentHeight - (height - paddingTop - paddingBottom)).coerceAtLeast(0)

    override fun scrollTo(x: Int, y: Int) {
        // Any x is dropped. With ScrollMode.NONE the offset is pinned to 0.
        val target = if (scrollMode == ScrollMode.NONE) 0 else y.coerceIn(0, maxScrollY())
        super.scrollTo(0, target)
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.currY)
            postInvalidateOnAnimation()
        } else if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            setScrollState(RecyclerView.SCROLL_STATE_IDLE)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (scrollMode == ScrollMode.NONE) return false
        // Touches start on the children; a vertical drag is taken over once it is detected.
        gestureDetector.onTouchEvent(ev)
        // Returning true once dragging starts takes the rest of the gesture away from the child
        // that got the touch.
        return scrollState == RecyclerView.SCROLL_STATE_DRAGGING
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (scrollMode == ScrollMode.NONE) return false
        val handled = gestureDetector.onTouchEvent(event)
        // When the fling fires during the same ACTION_UP, it has already set SETTLING, so this
        // branch leaves it alone.
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) &&
            scrollState == RecyclerView.SCROLL_STATE_DRAGGING
        ) {
            setScrollState(RecyclerView.SCROLL_STATE_IDLE)
        }
        return handled || super.onTouchEvent(event)
    }

    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
        if (scrollMode == ScrollMode.NONE) return false
        val top = child.top + rectangle.top
        val bottom = child.top + rectangle.bottom
        val visibleTop = scrollY + paddingTop
        val visibleBottom = scrollY + height - paddingBottom
        // [rectangle] is in the child's coordinates and child.top is in content coordinates. For a
        // rectangle taller than the view, the min keeps its top from passing the visible top. For
        // example, with 0..800 visible, a rectangle at 600..1500 gives min(700, 600) = 600.
        val delta = when {
            top < visibleTop -> top - visibleTop
            bottom > visibleBottom -> minOf(bottom - visibleBottom, top - visibleTop)
            else -> 0
        }
        if (delta == 0) return false
        if (immediate) {
            scrollTo(0, scrollY + delta)
        } else {
            // The delta is not clamped here; each animation frame is clamped by scrollTo in
            // computeScroll.
            scroller.startScroll(0, scrollY, 0, delta)
            setScrollState(RecyclerView.SCROLL_STATE_SETTLING)
            postInvalidateOnAnimation()
        }
        return true
    }

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        // Brings the newly focused view into view at once, as a scroll view does.
        focused.requestRectangleOnScreen(Rect(0, 0, focused.width, focused.height), true)
    }

    /**
     * The range excludes padding, while the extent is the full height including padding.
     */
    public override fun computeVerticalScrollRange(): Int = contentHeight

    override fun computeVerticalScrollOffset(): Int = scrollY

    override fun computeVerticalScrollExtent(): Int = height

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    /**
     * Every child ends up with MarginLayoutParams, so the casts in onMeasure and onLayout hold.
     */
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = when (p) {
        is MarginLayoutParams -> MarginLayoutParams(p)
        null -> generateDefaultLayoutParams()
        else -> MarginLayoutParams(p)
    }

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec whatever its mode, not from the children.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        // Scrolling content may be as tall as it likes; otherwise it gets the visible height.
        val childHeightMode = if (scrollMode == ScrollMode.VERTICAL) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST
        var total = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight + lp.leftMargin + lp.rightMargin, lp.width)
            // A fixed height is exact. MATCH_PARENT fills the visible height only in frame mode.
            val childHeightSpec = if (lp.height >= 0) {
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
            } else if (lp.height == LayoutParams.MATCH_PARENT && layoutMode == LayoutMode.FRAME_LAYOUT) {
                MeasureSpec.makeMeasureSpec(availableHeight.coerceAtLeast(0), MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(availableHeight.coerceAtLeast(0), childHeightMode)
            }
            child.measure(childWidthSpec, childHeightSpec)
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // Heights include margins. In linear mode they add up, in frame mode the tallest wins.
            // For example, 300+20 and 500+10 give 830 or 510.
            total = if (layoutMode == LayoutMode.LINEAR_LAYOUT) total + childHeight else maxOf(total, childHeight)
        }
        contentHeight = total
        // contentHeight stays free of padding, while the measured height adds it and is then
        // limited by the spec.
        val height = resolveSize(total + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val left = paddingLeft + lp.leftMargin
            // Children are placed in content coordinates and scrollY shifts them on screen. In
            // frame mode every child starts at the top padding.
            val childTop = (if (layoutMode == LayoutMode.LINEAR_LAYOUT) top else paddingTop) + lp.topMargin
            child.layout(left, childTop, left + child.measuredWidth, childTop + child.measuredHeight)
            if (layoutMode == LayoutMode.LINEAR_LAYOUT) {
                top = childTop + child.measuredHeight + lp.bottomMargin
            }
        }
        // Keeps the offset valid when the content became shorter.
        scrollTo(0, scrollY)
    }
}
