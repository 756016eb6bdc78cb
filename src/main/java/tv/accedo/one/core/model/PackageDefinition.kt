/*
 * Describes a catalogue of purchase options as nested data: subscription groups hold tiers, tiers
 * hold plans, and each plan carries entitlement tags and a product identifier for each store.
 * Every property has a default, so kotlinx.serialization fills any missing key with an empty
 * string, an empty list or purchasable = true.
 */
package tv.accedo.one.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PackageDefinition(
    val subscriptionGroups: List<SubscriptionGroup> = listOf(),
    val oneTimePurchases: List<OneTimePurchase> = listOf()
) {
    @Serializable
    data class SubscriptionGroup(
        val id: String = "",
        val name: String = "",
        val purchasable: Boolean = true,
        val tiers: List<TierItem> = listOf()
    ) {
        @Serializable
        data class TierItem(
            val id: String = "",
            val name: String = "",
            val purchasable: Boolean = true,
            val plans: List<PlanItem> = listOf()
        ) {
            /**
             * A plan decoded without store objects still gets Google() and Amazon() instances
             * whose identifiers are empty strings.
             */
            @Serializable
            data class PlanItem(
                val id: String = "",
                val name: String = "",
                val purchasable: Boolean = true,
                val grantedEntitlementTags: List<String> = listOf(),
                val google: Google = Google(),
                val amazon: Amazon = Amazon()
            ) {
                /**
                 * An empty productIdentifier means none was supplied.
                 */
                @Serializable
                data class Google(
                    val productIdentifier: String = ""
                )

                /**
                 * An empty termSku means none was supplied.
                 */
                @Serializable
                data class Amazon(
                    val termSku: String = ""
                )
            }
        }
    }
}
