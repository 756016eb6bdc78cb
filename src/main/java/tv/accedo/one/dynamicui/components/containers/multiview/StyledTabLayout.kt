/*
 * Restyles a Material TabLayout from its tabStyle. Setting tabStyle reapplies the tab mode, the
 * layout params and a focus-layer background on every tab view already in the first child. Init
 * applies the default style once, then sets a solid background, a transparent ripple and no
 * selected-tab indicator. Tabs added later keep their look until tabStyle changes.
 */
package tv.accedo.one.dynamicui.components.containers.multiview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import androidx.core.view.children
import com.google.android.material.tabs.TabLayout
import ui.style.createFocusLayerDrawable
import ui.style.createSolidBackground

/**
 * Will dynamically add styling attributes to its children
 */
class StyledTabLayout(private val initialContext: Context) :
    TabLayout(initialContext) {

    var tabStyle: OneTabLayout.TabStyle = OneTabLayout.TabStyle.CROPPED
        set(value) {
            // An equal value returns early, so setting the same style again does not reapply it.
            if (field == value) return
            field = value
            applyTabStyle()
        }

    init {
        applyTabStyle()
        background = createSolidBackground(initialContext)
        tabRippleColor = ColorStateList.valueOf(Color.TRANSPARENT)
        setSelectedTabIndicator(null)
    }

    private fun applyTabStyle() {
        tabMode = tabStyle.tabMode()
        layoutParams = tabStyle.layoutParams()
        // Tab views sit inside the first child; a missing or non-ViewGroup child gives an empty
        // sequence, so no tab is restyled.
        val tabContainer = (getChildAt(0) as? ViewGroup)
        tabContainer?.children.orEmpty().filterIsInstance<TabLayout.TabView>()
            .forEach {
                it.background = createFocusLayerDrawable(initialContext, "LINE", tabStyle.backgroundStyle(it))
            }
    }

}
