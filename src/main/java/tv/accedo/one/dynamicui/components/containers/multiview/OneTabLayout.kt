package tv.accedo.one.dynamicui.components.containers.multiview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout

/**
 * A tab layout whose tabs are added by title and styled by a [TabStyle].
 */
open class OneTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TabLayout(context, attrs, defStyleAttr) {

    /** How the tabs are laid out and what focus background each tab gets. */
    enum class TabStyle {
        /** Tabs take their own width and scroll when they do not fit. */
        CROPPED;

        fun tabMode(): Int = when (this) {
            CROPPED -> MODE_SCROLLABLE
        }

        fun layoutParams(): ViewGroup.LayoutParams = when (this) {
            CROPPED -> ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        /** Padding of the focus background of [tab]. */
        @Suppress("UNUSED_PARAMETER")
        fun backgroundStyle(tab: TabView): Rect = when (this) {
            CROPPED -> Rect()
        }
    }

    fun setTabStyle(style: TabStyle) {
        tabMode = style.tabMode()
    }

    /** Adds a tab showing [title] and returns it. */
    fun addTab(title: String): Tab = newTab().setText(title).also { addTab(it) }
}
