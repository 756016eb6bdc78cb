/*
 * Marker list type holding an enum's constants, typed by that enum.
 */
package enumentries

internal interface EnumEntries<E : Enum<E>> : List<E>
