/*
 * Models a user profile payload decoded with kotlinx.serialization, where every field has a
 * default so missing keys still decode. Entitlements come from the sent object or are built from
 * the top-level subscriptions, and subscriber status follows from them.
 */
package tv.accedo.one.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileComponent(
    val userId: String = "",
    val profile: Profile = Profile(),
    @SerialName("_meta") val metadata: Metadata = Metadata(),
    val authentication: Authentication = Authentication(),
    @SerialName("entitlements") private val _entitlements: Entitlements? = null,
    @SerialName("subscriptions") private val _subscriptions: List<Subscription> = emptyList(),
) {
    // Falls back to entitlements built from the top-level subscriptions when none were sent
    val entitlements by lazy {
        _entitlements ?: Entitlements(_subscriptions, false)
    }

    /**
     * Computed once at construction, so the lazy entitlements are read right away; this line must
     * stay below that delegate, which is not yet set up when earlier initializers run.
     */
    val isSubscriber = entitlements.subscriptions.isNotEmpty()

    @Serializable
    data class Authentication(
        val type: String = "",
        val expiration: String = "",
    )

    @Serializable
    data class Metadata(
        val errors: Errors? = null,
    ) {
        @Serializable
        data class Errors(
            val entitlements: EntitlementsError? = null,
        ) {
            @Serializable
            data class EntitlementsError(
                val status: Int = 0,
                val message: String = "",
            )
        }
    }
}
