/*
 * Finds menus and menu items in an app menu configuration, picking the menu list by device form
 * factor. Item searches flatten every menu of that list in order and return the first match. An
 * item in an earlier menu therefore wins over an equal item in a later one.
 */
package app.util

import android.content.Context
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.config.Menu
import tv.accedo.one.core.model.config.MenuItem
import tv.accedo.one.core.model.config.MenuList
import tv.accedo.one.core.model.config.OneMenu

/**
 * Unknown form factors fall back to a default-constructed MenuList instead of throwing. This
 * includes case variants such as "TV".
 */
fun OneMenu.getMenuListForFormFactor(formFactor: String): MenuList = when (formFactor) {
    "mobile" -> mobile
    "tablet" -> tablet
    "tv" -> tv
    else -> MenuList() // Default MenuList for unknown form factors
}

fun OneMenu.findMenuItem(context: Context, predicate: (MenuItem) -> Boolean): MenuItem? {
    val currentMenu = getMenuListForFormFactor(context.deviceCategory)

    return currentMenu.menus
        .flatMap { it.items }
        .find { predicate(it) }
}

/**
 * Internal navigation is matched by destination and page navigation by pageId, both against the
 * same id. Items with any other action type never match.
 */
fun OneMenu.findMenuItemByDestination(context: Context, destinationId: String): MenuItem? =
    findMenuItem(context) {
        when (it.action) {
            is OneActionNavigateInternal -> (it.action as OneActionNavigateInternal).parameters.destination == destinationId
            is OneActionNavigatePage -> (it.action as OneActionNavigatePage).parameters.pageId == destinationId
            else -> false
        }
    }

fun MenuList.getPrimaryMenu(): Menu? {
    return menus.firstOrNull()
}

fun MenuList.getSecondaryMenu(): Menu? {
    return menus.getOrNull(1)
}

fun OneMenu.hasMenusForFormFactor(formFactor: String): Boolean {
    val menuList = getMenuListForFormFactor(formFactor)
    return menuList.menus.isNotEmpty()
}
