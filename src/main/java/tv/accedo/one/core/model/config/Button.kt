/*
 * Serializable button style; shape falls back to PILL and fontWeight to REGULAR when absent.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class Button(
    val shape: ButtonShape = ButtonShape.PILL,
    val fontWeight: ButtonWeight = ButtonWeight.REGULAR
) {
    enum class ButtonShape {
        PILL, ROUNDED, SQUARED
    }

    enum class ButtonWeight {
        REGULAR, BOLD
    }
}
