package tv.accedo.one.core.model.components.layout

import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.ExplicitlySizeable
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues

/**
 * Lays its children on top of each other.
 */
data class StackComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    val children: List<OneComponent> = emptyList(),
    val action: OneAction? = null,
    override val aspectRatios: HashMap<SizeEnum, String> = HashMap(),
    override val contentWidth: HashMap<SizeEnum, Int> = HashMap(),
    override val contentHeight: HashMap<SizeEnum, Int> = HashMap(),
    override val visibility: Condition? = null,
    val backgroundColor: OneColor = defaultValues.transparentColor,
    val applyCornerRadius: Boolean = defaultValues.applyCornerRadius,
) : OneComponent, Positionable, ExplicitlySizeable
