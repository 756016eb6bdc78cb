/*
 * Holds an authentication response decoded by kotlinx.serialization: metadata read from the
 * "_meta" key, with a type, message, optional auth payload and validation errors, plus a list of
 * display components. Every property has a default, so absent keys decode to empty values.
 */
package tv.accedo.one.core.model.components

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationComponent(
    @SerialName("_meta") val metadata: Metadata = Metadata(),
    val display: List<AuthDisplayComponent> = emptyList(),
) {
    @Serializable
    data class Metadata(
        val type: String = "",
        val message: String = "",
        @SerialName("auth") val authResponse: AuthResponse? = null,
        val error: MetadataError = MetadataError(),
    ) {
        @Serializable
        data class MetadataError(
            val validation: Map<String, List<String>> = emptyMap(),
        )

        /**
         * The type property is a plain String, so values outside these constants still decode.
         */
        companion object {
            const val TYPE_SUCCESS = "success"
            const val TYPE_INPUT = "input"
            const val TYPE_NOTIFICATION = "notification"
        }
    }
}
