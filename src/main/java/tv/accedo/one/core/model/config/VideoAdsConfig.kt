/*
 * Video ads settings read by kotlinx.serialization; each field has a default, so missing JSON
 * fields leave ads disabled, the key empty and properties null.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class VideoAdsConfig(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: JsonElement? = null,
    val extensions: List<String> = emptyList<String>()
) {
    companion object {
        const val KEY_BRIGHTCOVE = "brightcove"
        const val KEY_FREEWHEEL = "freewheel"
        const val KEY_IMADAI = "imadai"
    }
}
