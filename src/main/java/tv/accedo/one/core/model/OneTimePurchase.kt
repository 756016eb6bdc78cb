package tv.accedo.one.core.model

import kotlinx.serialization.Serializable

/**
 * Configuration for a one-time purchase (non-subscription).
 *
 * @property id Unique identifier of the purchase.
 * @property name Human-readable display name.
 * @property type [TYPE_ENTITLEMENT] for a one-time unlock;
 *   [TYPE_CONSUMABLE] for a repeatable purchase.
 * @property grantedEntitlementTags Entitlement tags granted by this purchase.
 * @property google Google Play Billing identifiers.
 * @property amazon Amazon Appstore identifiers.
 */
@Serializable
data class OneTimePurchase(
    val id: String = "",
    val name: String = "",
    val type: String = TYPE_ENTITLEMENT,
    val grantedEntitlementTags: List<String> = emptyList(),
    val google: Google = Google(),
    val amazon: Amazon = Amazon(),
) {
    /**
     * An omitted store block deserializes with an empty identifier instead of failing.
     */
    @Serializable
    data class Google(
        /** Google Play Billing product ID. */
        val productIdentifier: String = "",
    )

    @Serializable
    data class Amazon(
        /** Amazon Appstore product SKU. */
        val productSku: String = "",
    )

    /**
     * The type is a plain String, so values other than these two are not rejected here. An omitted
     * type falls back to TYPE_ENTITLEMENT.
     */
    companion object {
        const val TYPE_CONSUMABLE = "consumable"
        const val TYPE_ENTITLEMENT = "entitlement"
    }
}
