package tv.accedo.one.core.model.components.basic

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.defaultValues

/**
 * A text; value may hold bindings. maxLines is Int.MAX_VALUE when there is no limit.
 */
data class TextComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    val value: String = defaultValues.emptyStringValue,
    val textClass: TextClass = defaultValues.textClass,
    val color: OneColor = defaultValues.transparentColor,
    val maxLines: Int = Int.MAX_VALUE,
    val alignment: RelativePosition = defaultValues.relativePosition,
    override val visibility: Condition? = null,
) : OneComponent, Positionable
