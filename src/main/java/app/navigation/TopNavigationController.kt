/*
 * Moves a top navigation view upward as the current page scrolls, sliding it out by at most its
 * own height. A global layout listener on the activity's decor view looks up the page container on
 * every layout pass. When the found view changes, scroll listening moves from the old view to the
 * new one, and the offset is set from the new view's scroll position. Every scroll callback ends
 * in applyScrollOffset. Nothing moves until registerLayoutListener or enable runs, and
 * unregisterLayoutListener or disable stops it.
 */
package app.navigation

import tv.accedo.one.app.R
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import app.util.isTvDevice
import kotlin.math.max
import tv.accedo.one.app.navigation.views.OneTopNavigationView
import tv.accedo.one.dynamicui.components.page.PageScrollView

/**
 * Moves the top navigation view along with the scroll position of the current page view,
 * which is looked up again on every global layout.
 */
class TopNavigationController(private val activity: FragmentActivity) {
    /**
     * While null, offset, visibility and focus calls do nothing.
     */
    var topNavigationView: OneTopNavigationView? = null
    /**
     * Page view currently followed. The layout listener replaces it, and the scroll and focus
     * methods read it.
     */
    var pageView: View? = null
    /**
     * Receives VISIBLE or INVISIBLE and returns the visibility actually applied. It is the
     * identity by default.
     */
    var visibilityMapper: (Int) -> Int = { it }

    private var layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val newView = activity.findViewById<View>(R.id.topPageContainerFragment)
        // Acts only when the container view changes, so listeners are not reattached on every
        // layout pass. If the container is gone, pageView becomes null and the offset resets to 0.
        if (newView != pageView) {
            removeScrollListener()
            pageView = newView
            applyScrollOffset((newView?.also { addScrollListener() })?.scrollY ?: 0)
        }
    }

    /**
     * A single kept instance, so the same object that was added can later be removed from a
     * PageScrollView.
     */
    private val scrollListener: ScrollListener = ScrollListener()

    fun registerLayoutListener() {
        // Removing first keeps repeated calls from registering the layout listener twice.
        unregisterLayoutListener()
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        addScrollListener()
    }

    fun unregisterLayoutListener() {
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        removeScrollListener()
    }

    /**
     * Always true off TV. On TV it is true when there is no navigation view or the page scrollY is
     * at most 0, e.g. 0 gives true and 40 gives false.
     */
    fun isAtTopOfPage(): Boolean {
        return if (isLargeScreen()) {
            topNavigationView == null || (pageView?.scrollY ?: 0) <= 0
        } else {
            true
        }
    }

    fun isLargeScreen(): Boolean = activity.isTvDevice

    fun removeScrollListener() {
        pageView?.also {
            // Mirrors addScrollListener branch for branch. On API 23 and above, clearing the
            // platform listener drops whatever was set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.setOnScrollChangeListener(null)
            } else if (it is PageScrollView) {
                it.removeOnScrollListener(scrollListener)
            } else if (it is androidx.core.widget.NestedScrollView) {
                // The cast selects NestedScrollView's own overload, since a bare null would fit
                // more than one setter.
                it.setOnScrollChangeListener(null as androidx.core.widget.NestedScrollView.OnScrollChangeListener?)
            }
        }
    }

    fun addScrollListener() {
        pageView?.also {
            // API 23 and above uses the platform listener on any view, replacing an earlier one.
            // Older versions attach only to PageScrollView or NestedScrollView; other views get no
            // listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                    applyScrollOffset(scrollY)
                }
            } else if (it is PageScrollView) {
                it.addOnScrollListener(scrollListener)
            } else if (it is androidx.core.widget.NestedScrollView) {
                it.setOnScrollChangeListener(scrollListener)
            }
        }
    }

    private fun onScrolled(
        scrollY: Int,
    ) {
        applyScrollOffset(scrollY)
    }

    /**
     * Only scrollY is used; the other arguments are ignored.
     */
    private fun onScrollChange(
        v: androidx.core.widget.NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int,
    ) {
        applyScrollOffset(scrollY)
    }

    /**
     * Sets the top navigation in the given scrollY offset.
     */
    fun applyScrollOffset(scrollY: Int) {
        topNavigationView?.apply {
            // Clamps at minus the view height: with height 120, scrollY 50 gives -50 and scrollY
            // 300 gives -120, so the view never moves further than fully out.
            val nextTranslationY = max(-height, -scrollY).toFloat()
            translationY = nextTranslationY
            // With a page view, shown only on TV; without one, shown on all devices. The mapper
            // still has the final say.
            val shouldShow = pageView?.let { isLargeScreen() } ?: true
            visibility = visibilityMapper(shouldShow.let { if (it) View.VISIBLE else View.INVISIBLE })
        }
    }

    fun setNavigationView(view: OneTopNavigationView?) {
        topNavigationView = view
    }

    /**
     * Renamed for the JVM because the visibilityMapper property already generates a setter with
     * this signature.
     */
    @JvmName("applyVisibilityMapper")
    fun setVisibilityMapper(mapper: (Int) -> Int) {
        visibilityMapper = mapper
    }

    /** Starts following the current page view. */
    fun enable() = registerLayoutListener()

    /** Stops following the page view. */
    fun disable() = unregisterLayoutListener()

    /** True when the navigation view is shown in full. */
    fun isVisible(): Boolean = topNavigationView?.let { it.visibility == View.VISIBLE && it.translationY == 0f } ?: false

    /** Reveals the navigation view: it takes focus and the page goes back to its top. */
    fun show() = requestFocusAfterLayout()

    /**
     * Make sure the navigation view is focused and scrollY = 0
     */
    fun requestFocusAfterLayout() {
        topNavigationView?.apply {
            // Posting defers the work until the view's pending messages, such as layout, have run.
            post {
                focusAndResetScroll()
            }
        }
    }

    /**
     * Scrolling the page to 0 also brings the navigation back to translation 0 through the scroll
     * listener, when one is attached.
     */
    private fun focusAndResetScroll() {
        topNavigationView?.requestFocus()
        pageView?.scrollTo(0, 0)
    }

    /**
     * Implements both listener types so one shared instance serves either view class on versions
     * below API 23.
     */
    private inner class ScrollListener :
        androidx.core.widget.NestedScrollView.OnScrollChangeListener,
        PageScrollView.OnScrollListener {
        override fun onScrolled(v: PageScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) =
            this@TopNavigationController.onScrolled(scrollY)

        override fun onScrollChange(
            v: androidx.core.widget.NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int,
        ) = this@TopNavigationController.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
