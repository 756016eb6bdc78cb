/*
 * Tab strip that takes its colors from the app theme when it is built and adds tabs as inflated
 * text views. The second init block computes the text color list and stores it in textColor, which
 * addTextTab applies to each new tab. The first init block forwards only selections to the
 * optional callback.
 */
package tv.accedo.one.app.programlist.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.StateSet
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.isDarkMode
import com.google.android.material.tabs.TabLayout
import tv.accedo.one.app.R

class ProgramListTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TabLayout(context, attrs, defStyleAttr) {

    /**
     * Called on each selection; unselect and reselect events are ignored, so tapping the current
     * tab does not call it again.
     */
    var onTabSelectedListener: ((Tab) -> Unit)? = null

    /**
     * Black is only a placeholder, because the second init block replaces it during construction.
     */
    var textColor: ColorStateList = ColorStateList.valueOf(Color.BLACK)
    init {
        addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                onTabSelectedListener?.invoke(tab)
            }

            override fun onTabUnselected(tab: Tab) {

            }

            override fun onTabReselected(tab: Tab) {

            }
        })
    }
    init {
        val headerBgColor = this.getViewThemeColor(R.color.primaryColor)
        // In dark mode the indicator is the low text color at 30% opacity; in light mode it is the
        // focus border color.
        val indicatorColor = if (isDarkMode(context)) {
            this.getViewColorWithOpacity(R.color.textLowColor, 0.30f)
        } else {
            this.getViewThemeColor(R.color.focusBorderColor)
        }
        val titleNormalColor = this.getViewThemeColor(R.color.textLowColor)
        val titleFocusColor = this.getViewColorWithOpacity(R.color.textLowColor, 0.70f)
        val tabRippleColor = this.getViewThemeColor(R.color.focusBorderColor)
        setBackgroundColor(headerBgColor)
        setSelectedTabIndicatorColor(indicatorColor)
        setTabRippleColor(ColorStateList.valueOf(tabRippleColor))

        // These colors pair by index with states below: selected and default use the normal color,
        // while pressed and hovered use the 70% variant.
        val textNormalStateList = intArrayOf(
            titleNormalColor, titleFocusColor, titleFocusColor, titleNormalColor
        )
        // Android uses the first entry that matches, so a pressed tab that is also selected shows
        // the normal color; StateSet.NOTHING must stay last as the catch-all.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_hovered),
            StateSet.NOTHING
        )
        textColor = ColorStateList(states, textNormalStateList)
    }

    fun addTextTab(title: String) {
        // The custom view is inflated without a parent and styled here, so each text tab uses the
        // current textColor and the medium font.
        addTab(newTab().setText(title).setCustomView(
            (inflate(context, R.layout.swim_lane_tab, null) as TextView)
                .also {
                    it.setTextColor(textColor)
                    it.typeface = ResourcesCompat.getFont(it.context, R.font.geomanist_medium)
                }
        ))
    }
}
