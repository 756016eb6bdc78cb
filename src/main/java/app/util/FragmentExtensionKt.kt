package app.util

import androidx.fragment.app.FragmentManager

/**
 * Removes all fragments from the back stack.
 */
fun FragmentManager.popAllBackStack(): FragmentManager {
    // The count is read once because popBackStack is asynchronous: the count does not drop until
    // the queued pops run.
    val entryCount = backStackEntryCount

    // Pop each entry
    repeat(entryCount) {
        popBackStack()
    }

    return this
}
