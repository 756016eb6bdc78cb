/*
 * Keeps a raw JSON configuration and a list of feature names, and derives two values lazily on
 * first read: the string primitive inside the user_id object, and user_properties decoded as a map
 * of FieldDefinition.
 */
package tv.accedo.one.core.model.config

import app.page.parser.PageResponseParser
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class Integration(
    val configuration: JsonObject? = null,
    val activeForFeatures: List<String> = emptyList(),
) {
    /**
     * Null when user_id is absent or not an object, or when its string entry is missing or not a
     * primitive.
     */
    val userIdExpression: String? by lazy {
        (configuration?.get("user_id") as? JsonObject)?.get("string")
            ?.let { value -> if (value is JsonPrimitive) value.content else null }
    }

    /**
     * Null when user_properties is absent; a malformed value makes the decode throw on first
     * access.
     */
    val userProperties: Map<String, FieldDefinition>? by lazy {
        configuration?.get("user_properties")?.let { userPropertiesElement ->
            PageResponseParser.DEFAULT_JSON.decodeFromJsonElement(
                MapSerializer(String.serializer(), tv.accedo.one.core.model.config.FieldDefinition.serializer()),
                userPropertiesElement,
            )
        }
    }

    companion object {
        const val KEY_FEATURE_ANALYTICS = "ANALYTICS"
    }
}
