/*
 * Decodes a background and a focus style string, which default to OPAQUE and BOX, and defines the
 * named string values.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class Style(
    val background: String = OPAQUE,
    val focus: String = BOX,
) {
    companion object {
        const val OPAQUE = "OPAQUE"

        const val BOX = "BOX"
        const val GRADIENT = "GRADIENT"
        const val LINE = "LINE"
    }
}
