/*
 * Keeps a list of scroll listeners and passes every scroll offset change the View reports to each
 * of them with both the new and old offsets. Subclasses move the content, and this class forwards
 * the resulting onScrollChanged calls.
 */
package tv.accedo.one.dynamicui.components.page

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * A page container that scrolls its content itself and tells its [OnScrollListener]s each scroll
 * change (View.setOnScrollChangeListener does the same from API 23).
 */
abstract class PageScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr, defStyleRes) {

    interface OnScrollListener {
        fun onScrolled(v: PageScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    /**
     * Duplicates are allowed, so a listener added twice is called twice. Remove drops one entry
     * per call.
     */
    private val scrollListeners = mutableListOf<OnScrollListener>()

    fun addOnScrollListener(listener: OnScrollListener) {
        scrollListeners.add(listener)
    }

    fun removeOnScrollListener(listener: OnScrollListener) {
        scrollListeners.remove(listener)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Iterating over a copy lets a listener remove itself or others during the callback
        // without disturbing the loop.
        scrollListeners.toList().forEach { it.onScrolled(this, l, t, oldl, oldt) }
    }
}
