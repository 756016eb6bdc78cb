// Stand-in for the suspend functions of Google Play Billing's ktx artifact, which is not served: they answer from the stand-in BillingClient.
package com.android.billingclient.api

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    queryProductDetailsNow(params)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    queryPurchasesNow(params)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    acknowledgeNow(params)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    consumeNow(params)
