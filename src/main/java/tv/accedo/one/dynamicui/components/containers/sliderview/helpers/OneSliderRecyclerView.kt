package tv.accedo.one.dynamicui.components.containers.sliderview.helpers

import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Interpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.util.afterMeasured
import app.util.isTvLayout
import dynamicui.components.FocusGroup
import snapping.CenterSnapHelper
import tv.accedo.one.core.model.components.data.SliderComponent
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import ui.style.copyDrawingRect

internal class OneSliderRecyclerView(context: Context, sliderComponent: SliderComponent) : RecyclerView(context) {

    private val identityHash = hashCode()
    private val focusHelper = FocusGroup(this, identityHash)
    /**
     * Used in calculateSpeedPerPixel, so a larger weight gives a slower smooth scroll: a weight of
     * 0.5 gives 50, and at 320 dpi that is about 0.156 ms per pixel.
     */
    private val weightPercent = 100 * ViewFactoryUtils.resolveWeight(context, sliderComponent.weightSum)
    private val autoSlideInterval: Long = sliderComponent.autoSlide?.interval ?: defaultValues.autoSlide.interval
    /**
     * Center mode is also forced when the resolved weight is exactly 1f.
     */
    private val centerMode = sliderComponent.centerMode || ViewFactoryUtils.resolveWeight(
        context,
        sliderComponent.weightSum
    ) == 1f
    private val repeated = sliderComponent.repeated
    private val autoplay =
        (sliderComponent.autoSlide != null) || sliderComponent.autoplay

    init {
        setHasFixedSize(true)
        if (context.isTvLayout()) {
            isChildrenDrawingOrderEnabled = true
            setWillNotDraw(true)
            overScrollMode = View.OVER_SCROLL_NEVER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        itemAnimator = null
        layoutManager = SliderLayoutManager(context)
    }

    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) =
        focusHelper.addFocusables(views) {
            super.addFocusables(views, direction, focusableMode)
        }

    override fun focusSearch(focused: View, direction: Int): View? {
        var nextFocus = super.focusSearch(focused, direction)
        when (direction) {
            View.FOCUS_RIGHT, View.FOCUS_LEFT -> {
                // Horizontal moves that find no target, or a target outside this list's items, keep
                // focus on the current view.
                if (nextFocus == null || findContainingItemView(nextFocus) == null) {
                    nextFocus = focused
                }
            }
        }
        return nextFocus
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoSlideIfNeeded()
    }

    override fun onDetachedFromWindow() {
        // The pending slide is removed before detaching so it cannot fire on a detached view.
        stopAutoSlide()
        super.onDetachedFromWindow()
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?) =
        focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect) {
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Sliding pauses while the window lacks focus and resumes when it regains it.
        if (hasWindowFocus) startAutoSlideIfNeeded() else stopAutoSlide()
    }

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        focusHelper.rememberFocusedChild(child)
    }

    /**
     * Runs the initialization once the view has been measured:
     * scrolls to the middle position, attaches the centering snap helper
     * and starts the auto slide where enabled.
     */
    fun setupView(itemsCount: Int) {
        //Only need to add initializer if repeated or autoplay or centerMode
        if (!repeated && !autoplay && !centerMode) {
            return
        }

        // Runs after measuring because centering needs this view's width.
        afterMeasured {
            // Scroll to the initial middle position
            if (repeated) {
                val position = wrapPosition(itemsCount)
                layoutManager?.scrollToPosition(position)
                // Stored so the TV snap helper attaches at the same position.
                FocusGroup.savedPositions()[identityHash] = position
            }
            if (centerMode) {
                scrollToCurrentPosition()
            }
            if (autoplay && repeated && centerMode) {
                startAutoSlide()
            }
        }
    }

    /**
     * The cast holds because init installs a SliderLayoutManager. Setting any other manager makes
     * this throw.
     */
    override fun getLayoutManager(): SliderLayoutManager = super.getLayoutManager() as SliderLayoutManager

    /**
     * Attaches a snap helper that keeps the current item centered
     */
    private fun scrollToCurrentPosition() {
        // Cleared so the snap helper can install its own fling listener.
        if (onFlingListener != null) {
            // Remove any existing fling listener before attaching the snap helper
            onFlingListener = null
        }
        if (context.isTvLayout()) {
            CenterSnapHelper().attachAtPosition(this) {
                // Falls back to 0 when no position was saved.
                FocusGroup.savedPositions()[identityHash] ?: 0
            }
        } else {
            CenterSnapHelper().attach(this)
        }
    }

    override fun smoothScrollBy(dx: Int, dy: Int, interpolator: Interpolator?, duration: Int) {
        //shorter smooth scroll duration on tv in center mode without autoplay
        val tvMode = context.isTvLayout() && centerMode
        // With autoplay off, TV center mode scrolls in 50 ms instead of the given duration.
        super.smoothScrollBy(dx, dy, interpolator, if (tvMode && !autoplay) 50 else duration)
    }

    private fun stopAutoSlide() = removeCallbacks(autoSlideRunnable)

    // Middle of the virtual item range, aligned to the first item
    private fun wrapPosition(itemsCount: Int) =
        if (itemsCount >= 2) Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % itemsCount else Int.MAX_VALUE / 2

    private fun startAutoSlideIfNeeded() {
        //start auto slide only for repeated view of carousel
        if (autoplay && repeated && centerMode && (layoutManager?.itemCount ?: 0) > 1) {
            startAutoSlide()
        }
    }

    private fun startAutoSlide() {
        // Clearing first keeps repeated starts from stacking several runnables.
        stopAutoSlide()
        postDelayed(autoSlideRunnable, autoSlideInterval)
    }

    private val autoSlideRunnable = object : Runnable {
        // One State instance is reused for every scheduled scroll.
        private val state = RecyclerView.State()
        override fun run() {
            // The slider does not advance while it holds focus, but it is still rescheduled below.
            val layoutManager = layoutManager as LinearLayoutManager
            if (layoutManager.itemCount > 1 && !hasFocus()) {
                val idx = layoutManager.findFirstCompletelyVisibleItemPosition().let {
                    if (it == RecyclerView.NO_POSITION) layoutManager.findFirstVisibleItemPosition() else it
                }
                // idx + 1 must stay below itemCount - 1. Otherwise this tick only reschedules.
                if (idx >= 0 && idx < layoutManager.itemCount - 2) {
                    layoutManager.smoothScrollToPosition(
                        this@OneSliderRecyclerView,
                        state,
                        idx + 1
                    )
                }
            }
            // Always reposts, so sliding continues until stopAutoSlide removes it.
            postDelayed(this, autoSlideInterval)
        }
    }

    inner class SliderLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {

        override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean =
            super.requestChildRectangleOnScreen(parent, child, child.copyDrawingRect(), immediate, focusedChildVisible)

        override fun scrollToPosition(position: Int) {
            // In center mode the offset centers the item at position, falling back to the first
            // completely visible one.
            // With neither available the offset is 0.
            val offset = if (centerMode) {
                val firstItem = findViewByPosition(position) ?: findViewByPosition(findFirstCompletelyVisibleItemPosition())
                firstItem?.let { computeCenterOffset(0, it.width, 0, this@OneSliderRecyclerView.width) } ?: 0
            } else 0
            super.scrollToPositionWithOffset(position, offset)
        }

        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            // A null view or a negative position is ignored.
            if (recyclerView == null || position < 0) return
            val linearSmoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
                override fun calculateDtToFit(
                    viewStart: Int,
                    viewEnd: Int,
                    boxStart: Int,
                    boxEnd: Int,
                    snapPreference: Int
                ): Int {
                    // Outside center mode, 0 means the target is not shifted once it is laid out.
                    return if (centerMode) computeCenterOffset(
                        viewStart,
                        viewEnd,
                        boxStart,
                        boxEnd
                    ) else 0
                }

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) =
                    weightPercent / displayMetrics.densityDpi
            }
            linearSmoothScroller.targetPosition = position
            startSmoothScroll(linearSmoothScroller)
        }

        /**
         * Calculates the scroll offset that centers a view inside the given bounds.
         *
         * @param viewStart  The start of the view
         * @param viewEnd   The end of the view
         * @param boxStart   The start of the bounds
         * @param boxEnd The end of the bounds
         * @return The offset that moves the view's center onto the center of the bounds
         */
        private fun computeCenterOffset(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int
        ) = boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)

    }
}
