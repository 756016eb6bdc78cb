/*
 * Compares two Bundles by content, recursing into nested Bundles and optionally ignoring case in
 * String values.
 */
package app.extensions

import android.os.Bundle

/**
 * Returns true if all contents are equal, and false if not.
 */
fun Bundle.bundlesEqual(other: Bundle, ignoreCase: Boolean): Boolean {
    if (size() != other.size()) {
        return false
    }

    val keysA = keySet()
    val keysB = other.keySet()

    // Equal sizes plus this containment mean both key sets match.
    if (!keysA.containsAll(keysB)) {
        return false
    }

    for (key in keySet()) {
        val valueA = get(key)
        val valueB = other.get(key)
        // Example with ignoreCase true: "Abc" and "abc" count as equal. Values that are neither
        // Bundles nor Strings use plain equals.
        if (valueA is Bundle && valueB is Bundle) {
            if (!valueA.bundlesEqual(valueB, ignoreCase)) return false
        } else if (valueA is String && valueB is String) {
            if (!valueA.equals(valueB, ignoreCase)) return false
        } else if (valueA != valueB) {
            return false
        }
    }
    return true
}

/** A new empty bundle. */
fun emptyBundle(): Bundle = Bundle()
