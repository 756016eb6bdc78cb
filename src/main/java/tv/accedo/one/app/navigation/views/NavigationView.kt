/*
 * Declares what a menu view must support: clearing, styling, appending and inserting items by id,
 * and setting the selection by id, with choices reported back through SelectionListener.
 */
package tv.accedo.one.app.navigation.views

import android.content.Context
import tv.accedo.one.core.model.config.MenuItem
import tv.accedo.one.core.model.config.Style

interface NavigationView {
    interface SelectionListener {
        fun onItemSelected(id: Int): Boolean
        fun onItemReselected(id: Int)
    }

    fun clearItems()

    fun applyStyle(menuStyle: Style)

    fun addItem(id: Int, menuItem: MenuItem)

    fun insertItem(id: Int, menuItem: MenuItem)

    fun getContext(): Context

    fun setListener(listener: SelectionListener?)

    fun setSelectedItemId(itemId: Int)
}
