/*
 * A gradient direction and colour, downward and transparent by default.
 */
package tv.accedo.one.core.model.components

data class GradientProperty(
    val direction: GradientDirection = defaultValues.gradientDirection,
    val oneColor: OneColor = defaultValues.transparentColor,
)
