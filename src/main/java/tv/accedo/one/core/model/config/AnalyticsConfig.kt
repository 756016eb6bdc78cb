/*
 * Describes analytics settings decoded with kotlinx.serialization; every field has a default, so
 * keys missing from the input give a disabled, empty configuration.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The properties field is kept as a raw JSON tree, not a typed model.
 */
@Serializable
data class AnalyticsConfig(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: JsonElement? = null,
    val events: Map<String, List<String>> = emptyMap(),
    val valueOverrides: Map<String, String> = emptyMap(),
    val eventNameOverrides: Map<String, String> = emptyMap(),
    val customEvents: List<String> = emptyList(),
)
