/*
 * Serializable user profile with free-form attribute and preference maps plus a nested device
 * location; every field has a default, so input that omits it still decodes.
 */
package tv.accedo.one.core.model

import app.util.AnyValueSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val attributes: Map<String, @Serializable(with = AnyValueSerializer::class) Any> = emptyMap(),
    val preferences: Map<String, @Serializable(with = AnyValueSerializer::class) Any> = emptyMap(),
    val device: Device = Device(),
) {
    // Value of the first attribute whose key matches "email", ignoring case
    val email: String? by lazy {
        // Null when no key matches; a non-string value comes back as its toString text. Lazy, so
        // the lookup runs once per instance.
        attributes.keys.firstOrNull { it.equals("email", ignoreCase = true) }?.let { key ->
            attributes[key].toString()
        }
    }

    @Serializable
    data class Device(
        val location: Location = Location(),
    ) {
        @Serializable
        data class Location(
            val countryCode: String = "",
            val regionCode: String = "",
            val metroCode: String = ""
        )
    }
}
