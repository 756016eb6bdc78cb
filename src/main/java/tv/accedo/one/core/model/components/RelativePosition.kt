/*
 * Three relative positions a layout can use: start, center, end.
 */
package tv.accedo.one.core.model.components

enum class RelativePosition {
    START, CENTER, END
}
