/*
 * Maps billing products and purchases to store-specific SKUs, depending on which store the device
 * can use. Each helper checks whether the Context is an Amazon device or has Google Play Services,
 * then reads the matching Amazon or Google field. It returns null when neither store applies. The
 * description helpers build readable strings from those SKUs.
 */
package seltalia

import android.content.Context
import app.util.isAmazonDevice
import com.google.android.gms.common.GoogleApiAvailability
import tv.accedo.one.core.model.OneTimePurchase
import tv.accedo.one.core.model.PackageDefinition
import tv.accedo.one.core.model.Product
import tv.accedo.one.core.model.Subscription

/**
 * True only when isGooglePlayServicesAvailable(this) returns 0 (ConnectionResult.SUCCESS).
 */
internal fun Context.isGooglePlayAvailable(): Boolean {
    return GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(this) == 0
}
/**
 * Only the current store's identifier carries the SKU and the other stays empty, so both are empty
 * when neither store is present.
 */
internal fun Product.toPlanItem(context: Context) = PackageDefinition.SubscriptionGroup.TierItem.PlanItem(
    id = sku,
    name = "",
    purchasable = true,
    grantedEntitlementTags = entitlements,
    google = PackageDefinition.SubscriptionGroup.TierItem.PlanItem.Google(
        productIdentifier = if (context.isGooglePlayAvailable()) sku else "",
    ),
    amazon = PackageDefinition.SubscriptionGroup.TierItem.PlanItem.Amazon(
        termSku = if (context.isAmazonDevice) sku else "",
    ),
)

/**
 * Amazon is checked first, so a device that is Amazon and also has Play Services yields the Amazon
 * term SKU.
 */
internal fun PackageDefinition.SubscriptionGroup.TierItem.PlanItem.planSku(context: Context): String? {
    return when {
        context.isAmazonDevice -> amazon.termSku
        context.isGooglePlayAvailable() -> google.productIdentifier
        else -> null
    }
}

/**
 * Google Play is checked before Amazon here, and a missing details object gives null.
 */
internal fun Subscription.productId(context: Context): String? {
    return when {
        context.isGooglePlayAvailable() -> googleDetails?.productId
        context.isAmazonDevice -> amazonDetails?.productId
        else -> null
    }
}

internal fun OneTimePurchase.purchaseSku(context: Context): String? {
    return when {
        context.isAmazonDevice -> amazon.productSku
        context.isGooglePlayAvailable() -> google.productIdentifier
        else -> null
    }
}

internal fun OneTimePurchase.purchaseDescription(context: Context): String {
    return "(id=$id, sku=${purchaseSku(context)} grantedEntitlementTags=$grantedEntitlementTags)"
}

internal fun List<OneTimePurchase>.joinPurchaseDescriptions(context: Context): String {
    return joinToString(
        separator = ", ",
        prefix = "[",
        postfix = "]",
    ) { oneTimePurchase ->
        oneTimePurchase.purchaseDescription(context)
    }
}
