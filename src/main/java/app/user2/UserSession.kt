/*
 * Immutable snapshot of a signed-in user's tokens, expiry, favourites and entitlements. It offers
 * derived checks for subscriptions, expiry and sign-in state.
 */
package app.user2

import tv.accedo.one.core.model.Entitlements

data class UserSession(
    val userId: String = "",
    val userEmail: String = "",
    val authToken: String = "",
    val refreshToken: String = "",
    val expiration: Long = 0,
    val favoriteItemIds: List<String> = listOf(),
    val entitlements: Entitlements = Entitlements(),
    val preferencesPrompt: Boolean = false,
) {
    val hasSubscriptions = entitlements.subscriptions.isNotEmpty()
    /**
     * An expiration of zero or less always counts as expired. With expiration 1000, a currentTime
     * of 1000 is already expired.
     */
    fun isExpired(currentTime: Long) = expiration <= 0 || currentTime >= expiration

    /** A signed-in user: the same test UserDataStore applies to its auth state. */
    @get:JvmName("loggedIn")
    val isLoggedIn get() = userId.isNotEmpty() && refreshToken.isNotEmpty() && authToken.isNotEmpty()
    /**
     * All three functions return the same isLoggedIn value.
     */
    fun isLoggedIn() = isLoggedIn
    fun isAuthenticated() = isLoggedIn
    fun isAvailable() = isLoggedIn
}
