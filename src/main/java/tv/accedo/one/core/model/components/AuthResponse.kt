package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

/**
 * The session the backend hands out: tokens, their expiry as a UTC date string, the user and
 * whether to ask for preferences.
 */
@Serializable
data class AuthResponse(
    val token: String = "",
    val refreshToken: String = "",
    val expiration: String = "",
    val principal: Principal = Principal(),
    val preferences: Preferences = Preferences(),
) {
    @Serializable
    data class Principal(
        val userId: String = "",
        val mvpd: Mvpd? = null,
    )

    @Serializable
    data class Mvpd(
        val id: String = "",
        val name: String = "",
        val logoUrl: String = "",
    )

    @Serializable
    data class Preferences(
        val prompt: Boolean = false,
    )
}
