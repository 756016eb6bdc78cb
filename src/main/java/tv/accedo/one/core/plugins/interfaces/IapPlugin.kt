/*
 * Sets the contract between the app and a store's billing. The plugin lists owned purchases and
 * product details, and starts a purchase that reports back through PurchaseCallback. A purchase is
 * then acknowledged or consumed with its package type. Products are SkuDetails, offered as
 * OnePackage subclasses and owned as OnePurchase, and failures travel as IapException with a
 * Reason.
 */
package tv.accedo.one.core.plugins.interfaces

import android.app.Activity
import android.app.Application
import tv.accedo.one.core.model.PackageDefinition

/**
 * In-app purchases through one store.
 */
interface IapPlugin {
    val key: String
    val name: String

    /**
     * Acknowledging and consuming are separate calls, and each takes the OnePackage.Type of the
     * package bought rather than the store's OneSkuType.
     */
    suspend fun acknowledgePurchase(purchase: OnePurchase, packageType: OnePackage.Type)

    suspend fun consumePurchase(purchase: OnePurchase, packageType: OnePackage.Type)

    suspend fun getPurchases(): List<OnePurchase>

    suspend fun getSkuDetails(skus: List<String>): List<SkuDetails>

    /**
     * packageToReplace and purchaseOperation are set when a subscription is changed.
     */
    suspend fun purchase(
        activity: Activity,
        purchaseCallback: PurchaseCallback,
        packageToPurchase: OnePackage,
        packageToReplace: OnePackage?,
        purchaseOperation: PurchaseOperation?,
    )

    /**
     * Receives the outcome of purchase: the purchase with its product on success, or an
     * IapException carrying the reason.
     */
    interface PurchaseCallback {
        fun onPurchaseSuccess(purchase: OnePurchase, skuDetails: SkuDetails)

        fun onPurchaseError(exception: IapException)
    }

    /**
     * Passed together with packageToReplace to say whether a subscription change moves to a higher
     * or lower tier.
     */
    enum class PurchaseOperation {
        UPGRADE,
        DOWNGRADE,
    }

    /**
     * The store's own kind of product; OnePackage.Type instead splits one-time products into
     * ENTITLEMENT and CONSUMABLE.
     */
    enum class OneSkuType {
        SUBSCRIPTION,
        IN_APP_PURCHASE,
    }

    /**
     * A store product; priceLabel is the formatted price and subscriptionPeriod an ISO 8601
     * duration such as "P1M", empty for in-app products.
     */
    data class SkuDetails(
        val productId: String,
        val skuType: OneSkuType,
        val title: String,
        val description: String,
        val priceLabel: String,
        val priceCurrencyCode: String,
        val subscriptionPeriod: String,
        val priceMicros: Long = 0L,
    ) {
        /**
         * Alias getters: sku, type, price and getPriceAmountMicros return productId, skuType,
         * priceLabel and priceMicros unchanged, so callers can use either name.
         */
        val sku: String get() = productId
        val type: OneSkuType get() = skuType
        val price: String get() = priceLabel
        fun getPriceAmountMicros(): Long = priceMicros
    }

    /**
     * Sealed, so a when over a package can be exhaustive without an else branch.
     */
    sealed class OnePackage {
        abstract val skuDetails: SkuDetails
        abstract val type: Type

        enum class Type {
            ENTITLEMENT,
            CONSUMABLE,
            SUBSCRIPTION,
        }
    }

    data class SubscriptionPackage(
        override val skuDetails: SkuDetails,
        val tier: PackageDefinition.SubscriptionGroup.TierItem,
    ) : OnePackage() {
        /**
         * Fixed to SUBSCRIPTION, so a subscription package can't carry another type.
         */
        override val type: Type get() = Type.SUBSCRIPTION
    }

    /**
     * Unlike SubscriptionPackage, the caller supplies type here.
     */
    data class OneTimePurchasePackage(
        override val skuDetails: SkuDetails,
        override val type: Type,
    ) : OnePackage()

    /**
     * A purchase as the store reports it; productIds can list more than one product, and
     * originalJson keeps the store's raw record.
     */
    data class OnePurchase(
        val pluginKey: String,
        val productIds: List<String>,
        val skuType: OneSkuType,
        val orderId: String,
        val productToken: String,
        val packageName: String,
        val purchaseDate: Long,
        val purchaseState: PurchaseState,
        val purchaseToken: String,
        val acknowledged: Boolean,
        val autoRenewing: Boolean,
        val originalJson: String,
        /** The store's own user id, where the store has one (Amazon); empty otherwise. */
        val userId: String = "",
    ) {
        /**
         * Alias getters that return the constructor fields under second names, for example receipt
         * gives originalJson and purchaseTime gives purchaseDate.
         */
        val skus: List<String> get() = productIds
        val provider: String get() = pluginKey
        val receipt: String get() = originalJson
        val isAcknowledged: Boolean get() = acknowledged
        val isAutoRenewing: Boolean get() = autoRenewing
        val purchaseTime: Long get() = purchaseDate

        enum class PurchaseState {
            PURCHASED,
            PENDING,
            UNSPECIFIED_STATE,
        }
    }

    /**
     * reason says why the store operation failed, and orderId is set when the failure concerns a
     * known order; message is passed on to Exception.
     */
    class IapException(
        val reason: Reason,
        message: String?,
        val orderId: String? = null,
    ) : Exception(message) {
        /**
         * Reasons prefixed PURCHASE_ describe a purchase or its validation; the others say that an
         * IAP plugin or the profile entitlements were unavailable to the user repository or to
         * offers loading.
         */
        enum class Reason {
            UNKNOWN,
            PURCHASE_UNKNOWN,
            PURCHASE_BILLING_CLIENT_NOT_READY,
            PURCHASE_ALREADY_IN_PROGRESS,
            PURCHASE_STORE_ITEM_UNAVAILABLE,
            PURCHASE_STORE_ISSUE,
            PURCHASE_UPDATE_ITEM_NOT_FOUND_IN_PURCHASES_LIST,
            PURCHASE_BILLING_UNAVAILABLE,
            PURCHASE_ITEM_ALREADY_OWNED,
            PURCHASE_ITEM_NOT_OWNED,
            PURCHASE_USER_CANCELED,
            PURCHASE_NETWORK_ERROR,
            PURCHASE_SERVICE_UNAVAILABLE,
            PURCHASE_FEATURE_NOT_SUPPORTED,
            PURCHASE_VALIDATION_FAILED,
            PURCHASE_VALIDATION_SERVER_FAILURE,
            PURCHASE_VALIDATION_CONFLICT,
            PURCHASE_PROFILE_ENTITLEMENTS_UNAVAILABLE,
            USER_REPOSITORY_IAP_PLUGIN_UNAVAILABLE,
            OFFERS_LOADING_IAP_PLUGIN_UNAVAILABLE,
            OFFERS_LOADING_PROFILE_ENTITLEMENTS_UNAVAILABLE,
        }
    }

    /**
     * Builds the plugin from the Application alone.
     */
    interface IapPluginFactory {
        fun create(application: Application): IapPlugin
    }
}
