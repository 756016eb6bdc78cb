/*
 * Holds subscriptions, download permission and granted tags; absent fields decode as empty lists
 * or false.
 */
package tv.accedo.one.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Entitlements(
    val subscriptions: List<Subscription> = emptyList(),
    val canDownloadVideos: Boolean = false,
    val grantedEntitlementTags: List<String> = emptyList(),
)
