/*
 * Pairs a width and a height sizing mode, each fit-content or fill-parent.
 */
package tv.accedo.one.core.model.components

data class RelativeSizes(
    val width: RelativeSize,
    val height: RelativeSize
)
