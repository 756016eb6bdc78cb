/*
 * Navigation helpers. One checks whether a navigation item leads to a page named by a config
 * alias. Another searches the fragment back stack by entry name. Two pick transition animations by
 * device kind: none on wear, fades on TV and slides elsewhere. The last finds an item in a list by
 * its id.
 */
package app.navigation

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.NavOptions
import app.user3.ConfigRepository
import app.util.isTvDevice
import app.util.isWearDevice
import tv.accedo.one.app.R
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionNavigatePage

internal fun NavigationItem.isHomeItem(configRepository: ConfigRepository) =
    matchesPage(configRepository, "HOME")

internal fun NavigationItem.isUnauthenticatedHome(configRepository: ConfigRepository) =
    matchesPage(configRepository, "UNAUTHENTICATED_HOMEPAGE")

/**
 * Matches in two steps. First it compares the alias on a page action directly. Otherwise it
 * resolves the alias to a page id through the config's pages map and compares that id with the
 * page action's pageId or the internal action's destination. For example, if "HOME" maps to "p1",
 * an internal action with destination "p1" matches.
 */
internal fun NavigationItem.matchesPage(
    configRepository: ConfigRepository,
    pageAlias: String,
): Boolean {
    val navigatePage = action as? OneActionNavigatePage
    if (navigatePage != null && navigatePage.parameters.pageAlias == pageAlias) {
        return true
    }

    // An alias missing from the config map can only match through the direct alias check above.
    val pageId = configRepository.getConfig().pages[pageAlias] ?: return false

    return (action as? OneActionNavigatePage)?.parameters?.pageId == pageId ||
        (action as? OneActionNavigateInternal)?.parameters?.destination == pageId
}

/**
 * Linear scan from the bottom of the stack that stops at the first entry with this name. An empty
 * back stack gives false.
 */
internal fun FragmentManager.hasBackStackEntry(backStackName: String): Boolean {
    val entryCount = backStackEntryCount
    for (index in 0 until entryCount) {
        if (getBackStackEntryAt(index).name == backStackName) {
            return true
        }
    }

    return false
}

/**
 * Returns the same transaction so calls can be chained. On wear devices no custom animations are
 * set.
 */
internal fun FragmentTransaction.applyTransitionAnimations(context: Context): FragmentTransaction {
    if (!context.isWearDevice) {
        // attach the transition animations
        setCustomAnimations(
            R.anim.fragment_enter,
            R.anim.fragment_exit,
            R.anim.fragment_pop_enter,
            R.anim.fragment_pop_exit,
        )
    }
    return this
}

internal fun Context.createTransitionAnimations(): NavOptions {
    // Wear gets a builder with no animations set, so its NavOptions carry none.
    val builder = when {
        isWearDevice -> NavOptions.Builder()
        isTvDevice -> NavOptions.Builder()
            .setEnterAnim(android.R.anim.fade_in)
            .setExitAnim(android.R.anim.fade_out)
            .setPopEnterAnim(android.R.anim.fade_in)
            .setPopExitAnim(android.R.anim.fade_out)
        else -> NavOptions.Builder()
            .setEnterAnim(R.anim.slide_in_right)
            .setExitAnim(R.anim.slide_out_left)
            .setPopEnterAnim(R.anim.slide_in_left)
            .setPopExitAnim(R.anim.slide_out_right)
    }
    return builder.build()
}

/**
 * The destructured first component is the item's id. With duplicate ids the first item in list
 * order wins, and no match gives null.
 */
internal fun List<NavigationItem>.findById(itemId: Int): NavigationItem? =
    find { (id, _) -> id == itemId }
