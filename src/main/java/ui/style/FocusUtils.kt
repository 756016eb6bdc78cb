package ui.style

import android.view.View
import android.view.ViewGroup

/**
 * Keeps focus on [focused] when a left or right move would leave this group.
 */
fun ViewGroup.resolveNextFocus(focused: View?, next: View?, direction: Int): View? {
    // Moves that stay inside this group pass through unchanged. Leaving it sideways is blocked,
    // but up and down moves may leave.
    if (next == null) return null
    if (next.isDescendantOf(this)) return next

    return when (direction) {
        View.FOCUS_RIGHT,
        View.FOCUS_LEFT -> focused
        else -> next
    }
}

/**
 * Walks up the parent chain. It is false for a null receiver, for the view itself, and once the
 * chain reaches a parent that is not a View.
 */
fun View?.isDescendantOf(parent: View): Boolean {
    val nextParent = this?.parent ?: return false
    return when {
        nextParent == parent -> true
        nextParent is View -> nextParent.isDescendantOf(parent)
        else -> false
    }
}

/**
 * Keeps focus on [focused] unless [next] lies fully in the requested left or right direction.
 */
fun chooseFocusCandidate(
    focused: View?,
    next: View?,
    direction: Int
): View? {
    // With either view unknown, the candidate is returned unchanged.
    if (focused == null || next == null) return next
    val focusedRect = focused.screenRect()
    val candidateRect = next.screenRect()

    return when (direction) {
        View.FOCUS_LEFT -> {
            // An overlapping candidate does not count. Its right edge must be at or left of the
            // focused view's left edge.
            if (candidateRect.right <= focusedRect.left) next else focused
        }
        View.FOCUS_RIGHT -> {
            if (candidateRect.left >= focusedRect.right) next else focused
        }
        else -> next
    }
}
