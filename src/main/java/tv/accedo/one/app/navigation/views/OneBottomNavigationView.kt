/*
 * Adapts the Material bottom navigation bar to NavigationView. The bar listens to its own item
 * selections and reselections and passes the item ids on to the SelectionListener. Passing -1 or 0
 * to setSelectedItemId clears the selection: every item becomes uncheckable and selectionLocked is
 * set, so getSelectedItemId reports -1. Any later user selection, or a real id, makes items
 * checkable again and clears the lock. insertItem adds only ids not yet present, and only while
 * the bar is under maxItemCount.
 */
package tv.accedo.one.app.navigation.views

import androidx.transition.TransitionManager
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.children
import androidx.core.view.forEach
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.isDarkMode
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import tv.accedo.one.app.R
import tv.accedo.one.app.navigation.views.NavigationView.SelectionListener
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.Style
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

class OneBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BottomNavigationView(context, attrs, defStyleAttr), NavigationView, NavigationBarView.OnItemSelectedListener,
    NavigationBarView.OnItemReselectedListener {

    /**
     * True after the selection was cleared with -1 or 0. While it is true, getSelectedItemId
     * returns -1 whatever the menu itself holds. It is reset by a user tap or by setSelectedItemId
     * with a real id.
     */
    var selectionLocked = false

    private var listener: SelectionListener? = null

    init {

        // The view acts as its own listener so it can restore checkability before it forwards the
        // id.
        setOnItemSelectedListener(this)
        setOnItemReselectedListener(this)
        labelVisibilityMode = LABEL_VISIBILITY_LABELED
    }

    override fun clearItems() {
        menu.clear()
    }

    /**
     * Makes every item checkable again so the tapped item can show as checked after a cleared
     * selection. Returns the listener's answer, or true when there is no listener, which lets the
     * bar select the item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        selectionLocked = false
        menu.forEach { it.isCheckable = true }
        return listener?.onItemSelected(item.itemId) ?: true
    }

    override fun applyStyle(menuStyle: Style) {
        // The colors pair by index with navigationStates: index 0 is for unchecked items and index
        // 1 for checked ones. Unchecked items use colorTertiary at 0.7 opacity in dark mode and
        // 0.6 in light mode. Checked items use colorTertiary at 0.3 in dark mode and colorFocus in
        // light mode.
        val navigationColors = intArrayOf(
            this.getViewColorWithOpacity(
                R.color.colorTertiary,
                if (context.isDarkMode()) 0.7f else 0.6f
            ),
            if (context.isDarkMode())
                this.getViewColorWithOpacity(R.color.colorTertiary, 0.3f)
            else
                this.getViewThemeColor(R.color.colorFocus)

        )
        // A negative attribute means that state must be absent, so the first row matches enabled
        // unchecked items and the second matches enabled checked ones.
        val navigationStates = arrayOf(
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked)
        )
        itemTextColor = ColorStateList(navigationStates, navigationColors)
        itemIconTintList = ColorStateList(navigationStates, navigationColors)

        setBackgroundColor(this.getViewThemeColor(R.color.colorSecondary))
    }

    override fun onNavigationItemReselected(item: MenuItem) {
        selectionLocked = false
        menu.forEach { it.isCheckable = true }
        listener?.onItemReselected(item.itemId)
    }

    override fun addItem(id: Int, menuItem: tv.accedo.one.core.model.config.MenuItem) {
    }

    override fun insertItem(id: Int, menuItem: tv.accedo.one.core.model.config.MenuItem) {
        // Duplicate ids are skipped. Once the menu holds maxItemCount items, further items are
        // dropped without any error.
        if (menu.findItem(id) == null && menu.size() < maxItemCount) {
            val text = GlobalBindingContext.translate(menuItem.display.title)

            val menuItemNav = menu.add(Menu.NONE, id, Menu.NONE, text)

            // Finishes any transition running on the menu view so the new item shows at once
            // instead of animating in.
            findMenuView()?.let { TransitionManager.endTransitions(it) }

            menuItemNav.icon = ViewFactoryUtils.getIconDrawable(context, menuItem.display.icon)
        }
    }

    /**
     * Every "nothing selected" case maps to the single value -1: a lock, an empty menu, or the
     * superclass reporting 0 or -1.
     */
    override fun getSelectedItemId(): Int {
        return when {
            selectionLocked -> -1
            menu.size() == 0 -> -1
            super.getSelectedItemId() == 0 -> -1
            super.getSelectedItemId() == -1 -> -1
            else -> super.getSelectedItemId()
        }
    }

    override fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    override fun setSelectedItemId(itemId: Int) {
        // -1 and 0 clear the visible selection by making every item uncheckable
        if (itemId == -1 || itemId == 0) {
            // An uncheckable item shows no check. The lock keeps getSelectedItemId at -1 until the
            // next real selection.
            menu.forEach { it.isCheckable = false }
            selectionLocked = true
        } else {
            selectionLocked = false
            super.setSelectedItemId(itemId)
        }
    }

    private fun findMenuView(): BottomNavigationMenuView? {
        // Expects the menu view to be the first child and returns null if it is not.
        return children.firstOrNull() as? BottomNavigationMenuView
    }
}
