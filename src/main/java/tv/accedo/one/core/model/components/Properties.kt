/*
 * Extension helpers that tell whether components set aspect ratios or explicit sizes, and pick the
 * nearest value in a size-keyed map.
 */
package tv.accedo.one.core.model.components

import kotlin.math.absoluteValue
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.core.model.components.template.ItemTemplateRule

fun ExplicitlySizeable.hasAspectRatio(): Boolean = aspectRatios.isNotEmpty()

fun ItemTemplateRule.hasAspectRatio(): Boolean = itemTemplate.aspectRatios.isNotEmpty()

/**
 * Walks entries in ascending ordinal order and keeps the last non-null one with the smallest
 * ordinal distance, so ties go to the larger size: entries at ordinals 1 and 3 with target 2 give
 * the value at 3. An empty map gives null.
 */
fun <T> HashMap<SizeEnum, T>.closestValue(to: SizeEnum): T? {
    var closest: T? = null
    if (isEmpty()) {
        closest = null
    } else {
        closest = values.first()
        var lastPriority = Int.MAX_VALUE
        val entrySet = entries.sortedWith { a, b -> a.key.ordinal.compareTo(b.key.ordinal) }
        for (entry in entrySet) {
            val priority = (entry.key.ordinal - to.ordinal).absoluteValue
            if (priority <= lastPriority && entry.value != null) {
                closest = entry.value
                lastPriority = priority
            }
        }
    }

    return closest
}

fun ExplicitlySizeable.isExplicitlySized() = contentWidth.isNotEmpty() || contentHeight.isNotEmpty()

fun ImageComponent.isAspectRatioRequired() =
    aspectRatios.isNotEmpty() && (
        relativeSizes.height == RelativeSize.FIT_CONTENT || relativeSizes.width == RelativeSize.FIT_CONTENT
        )
