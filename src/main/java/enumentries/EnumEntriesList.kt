@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package enumentries

import java.io.Serializable

/**
 * Lookups assume each constant sits at the array index equal to its ordinal.
 */
internal class EnumEntriesList<T : Enum<T>>(val entries: Array<out T>) : AbstractList<T>(), EnumEntries<T>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: T): Boolean {
        // Index in entries is not checked because it should always correspond to enum ordinal
        // and positions do match.
        // But if it does not, we don't throw but just return a result as contains
        // should never throw when being given any type of argument.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun get(index: Int): T {
        // Throws IndexOutOfBoundsException
        AbstractList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    /**
     * Returns -1 when the slot at the ordinal is out of range or holds another constant.
     */
    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    /**
     * Each constant appears at most once, so first and last index are the same.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
