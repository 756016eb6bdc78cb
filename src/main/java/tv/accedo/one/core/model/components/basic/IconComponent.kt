/*
 * Models an icon component with margins, a size, a colour and per-breakpoint dimensions. It is not
 * Positionable, so it has no relative sizes or weight. The colour defaults to transparent, and the
 * size maps start empty.
 */
package tv.accedo.one.core.model.components.basic

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.ExplicitlySizeable
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.core.model.components.Size

/**
 * An icon by name (NORMAL) or a parental-rating icon read from the bound item.
 */
data class IconComponent(
    override val id: String,
    val margins: Margins = defaultValues.margins,
    val value: String = defaultValues.emptyStringValue,
    val subType: IconSubType = defaultValues.iconSubType,
    val size: Size = defaultValues.size,
    val color: OneColor = defaultValues.transparentColor,
    override val contentWidth: HashMap<SizeEnum, Int> = HashMap(),
    override val contentHeight: HashMap<SizeEnum, Int> = HashMap(),
    override val aspectRatios: HashMap<SizeEnum, String> = HashMap(),
    override val visibility: Condition? = null,
) : OneComponent, ExplicitlySizeable {
    /**
     * NORMAL is the default subtype, through defaultValues.iconSubType.
     */
    enum class IconSubType {
        NORMAL,
        PARENTAL_RATING,
    }
}
