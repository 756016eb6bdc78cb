/*
 * Holds one layout group as plain immutable values. Sizing, margins and weight come through
 * Positionable, and child placement through ChildPositionable. Styling comes through
 * backgroundColor, gradientProperty and applyCornerRadius, with an optional action and visibility
 * condition. Every argument but id can be omitted and then takes its value from defaultValues;
 * paddings falls back to defaultValues.margins, the same default as margins.
 */
package tv.accedo.one.core.model.components.layout

import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.ChildPositionable
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.GradientProperty
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.defaultValues

/**
 * Lays its children one after another in the growth direction, wrapping when wrap is set.
 */
data class GroupComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val paddings: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    val children: List<OneComponent> = emptyList(),
    val action: OneAction? = null,
    val growth: Growth = defaultValues.growth,
    val alignment: RelativePosition = defaultValues.relativePosition,
    val gravity: RelativePosition = defaultValues.relativePosition,
    val applyCornerRadius: Boolean = defaultValues.applyCornerRadius,
    val wrap: Boolean = defaultValues.wrap,
    val backgroundColor: OneColor = defaultValues.transparentColor,
    val gradientProperty: GradientProperty = GradientProperty(),
    override val visibility: Condition? = null,
) : OneComponent, Positionable, ChildPositionable {
    /**
     * The side toward which each next child is placed, one value per edge, so a group can run left
     * to right, right to left, top down or bottom up.
     */
    enum class Growth {
        RIGHT,
        LEFT,
        DOWN,
        UP,
    }
}
