/*
 * Declares the Retrofit endpoints for in-app purchases: product listing, purchase restore and
 * purchase validation. The store provider is a path segment, and every call needs an Authorization
 * token.
 */
package app.api

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import tv.accedo.one.core.model.ProductCatalog

interface PurchaseApi {
    /**
     * Each entitlement is sent as its own granting query parameter, and a null list adds none.
     */
    @GET("purchase/in-app/{purchaseProvider}/products")
    suspend fun getProducts(
        @Path("purchaseProvider") purchaseProvider: String,
        @Header("Authorization") token: String,
        @Query("packageName") packageName: String,
        @Query("granting") entitlements: List<String>?,
    ): ProductCatalog

    /**
     * The receipts arrive as a prebuilt RequestBody, so the caller sets their encoding and content
     * type.
     */
    @POST("purchase/in-app/{purchaseProvider}/restore")
    suspend fun restorePurchases(
        @Path("purchaseProvider") purchaseProvider: String,
        @Header("Authorization") token: String,
        @Body receipts: RequestBody?,
    )

    @POST("purchase/in-app/{purchaseProvider}/validate")
    suspend fun validatePurchase(
        @Path("purchaseProvider") purchaseProvider: String,
        @Header("Authorization") token: String,
        @Body body: RequestBody?,
    )
}
