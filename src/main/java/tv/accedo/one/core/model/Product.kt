package tv.accedo.one.core.model

import kotlinx.serialization.Serializable

/**
 * A store product by its SKU with the entitlement tags it grants.
 */
@Serializable
data class Product(
    val sku: String = "",
    val entitlements: List<String> = emptyList(),
)
