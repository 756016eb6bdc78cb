/*
 * Carries an enabled flag, a key string and optional raw JSON properties, each defaulting when
 * missing.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GenericFeatureConfig(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: JsonElement? = null,
)
