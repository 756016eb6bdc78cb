/*
 * Video player settings read by kotlinx.serialization; missing JSON fields default to disabled, an
 * empty key, no ads extensions and null properties.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class VideoPlayerConfig(
    val enabled: Boolean = false,
    val key: String = "",
    val adsExtensions: List<String> = emptyList<String>(),
    val properties: JsonElement? = null
)
