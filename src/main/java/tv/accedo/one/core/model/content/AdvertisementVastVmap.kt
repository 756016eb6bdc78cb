/*
 * Serializable advertisement model with a label, type and URL, each defaulting to an empty string
 * when absent from input.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class AdvertisementVastVmap(
    override val label: String = "",
    val type: String = "",
    val url: String = "",
) : Advertisement() {
    companion object {
        const val LABEL_BRIGHTCOVE_SSAI_VMAP = "ssai-brightcove-vmap"
    }
}
