package app.navigation

import tv.accedo.one.app.R
import android.os.Bundle
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionUnknown
import tv.accedo.one.core.model.config.MenuItem

data class NavigationItem(
    val id: Int,
    val destinationId: Int = 0,
    val destinationArgs: Bundle? = null,
    val action: OneAction = OneActionUnknown,
    val isPrimaryMenuItem: Boolean = false,
    val menuItem: MenuItem? = null,
) {
    /**
     * Fragment key built once from the menu item id (or the item id when there is no menu item)
     * and the primary menu item flag. Two items with the same menu item id and primary flag share a
     * key, even if their ids differ.
     */
    val key = "fragment#${menuItem?.id ?: id}#$isPrimaryMenuItem"

    val hasMenuItem: Boolean = menuItem != null

    /**
     * The default 0 counts as no destination.
     */
    val hasDestination: Boolean = destinationId != 0

    val isHomeDestination: Boolean = destinationId == R.id.destinationHome

    /** Whether the item shows content in its own nav graph (a page) rather than only acting. */
    fun hasContent(): Boolean = hasDestination
}
