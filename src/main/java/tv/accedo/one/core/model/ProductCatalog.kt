package tv.accedo.one.core.model

import kotlinx.serialization.Serializable

/**
 * The answer of purchase/in-app/{provider}/products: the packages the user can buy.
 */
@Serializable
data class ProductCatalog(
    val packageDefinition: PackageDefinition = PackageDefinition(),
)
