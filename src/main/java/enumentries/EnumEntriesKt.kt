/*
 * Wraps an enum constants array in a list exposing EnumEntries.
 */
package enumentries

internal fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
