// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served: a billing service that answers unpaid (connects, describes the products that the stand-in data sells, owns no purchases, ends every purchase flow as cancelled) unless a test's own call to BillingTestHook delivers a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""
        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }
        fun build() = BillingResult(responseCode, debugMessage)
    }

    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        internal fun of(responseCode: Int, debugMessage: String = "") =
            newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

/** A purchase as the service reports it; the fields are read from its JSON, as in the library. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String? get() = json.optString("orderId").ifEmpty { null }
    val packageName: String get() = json.optString("packageName")
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 0)) {
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    internal fun acknowledged() = Purchase(JSONObject(originalJson).put("acknowledged", true).toString(), signature)

    override fun toString() = "Purchase. Json: $originalJson"

    annotation class PurchaseState {
        companion object {
            const val UNSPECIFIED_STATE = 0
            const val PURCHASED = 1
            const val PENDING = 2
        }
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val description: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class SubscriptionOfferDetails internal constructor(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val billingPeriod: String,
        val priceCurrencyCode: String,
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val recurrenceMode: Int,
        val billingCycleCount: Int,
    )

    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceCurrencyCode: String,
        val priceAmountMicros: Long,
    )

    override fun toString() = "ProductDetails(productId=$productId, productType=$productType, title=$title)"
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(
                requireNotNull(productDetails) { "ProductDetails is required" }, offerToken
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String, val replacementMode: Int) {
        annotation class ReplacementMode {
            companion object {
                const val UNKNOWN_REPLACEMENT_MODE = 0
                const val WITH_TIME_PRORATION = 1
                const val CHARGE_PRORATED_PRICE = 2
                const val WITHOUT_PRORATION = 3
                const val CHARGE_FULL_PRICE = 5
                const val DEFERRED = 6
            }
        }

        class Builder internal constructor() {
            private var oldPurchaseToken = ""
            private var replacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE
            fun setOldPurchaseToken(oldPurchaseToken: String) = apply { this.oldPurchaseToken = oldPurchaseToken }
            fun setSubscriptionReplacementMode(@ReplacementMode replacementMode: Int) =
                apply { this.replacementMode = replacementMode }
            fun build() = SubscriptionUpdateParams(oldPurchaseToken, replacementMode)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }
        fun build() = BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

/**
 * The client of the stand-in billing service. It connects at once, describes each product asked that
 * it sells as that type (a subscription with one offer, or a one-time product), owns what
 * [BillingTestHook] delivered and nothing else, and answers a launched purchase flow through the
 * listener: USER_CANCELED, or OK with the purchase that a test handed to [BillingTestHook].
 */
class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {
    private val packageName = context.packageName
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isReady: Boolean = false
        private set

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    annotation class BillingResponseCode {
        companion object {
            const val SERVICE_TIMEOUT = -3
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
            const val NETWORK_ERROR = 12
        }
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * enablePendingPurchases() records nothing and build() checks nothing, so a client without
         * a listener is built and its purchase outcomes are dropped. Play Billing's build() throws
         * IllegalArgumentException when no purchases-updated listener was set or pending purchases
         * were not enabled.
         */
        fun build() = BillingClient(context.applicationContext ?: context, listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Marks the client ready and reports OK at once, on the caller's thread, without reaching
        // any service, so setup never fails here. Play Billing binds to the Play Store service and
        // reports setup later through the listener, possibly with an error code.
        isReady = true
        listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    private fun notReady() = BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.")

    internal fun queryProductDetailsNow(params: QueryProductDetailsParams): ProductDetailsResult {
        if (!isReady) return ProductDetailsResult(notReady(), null)
        val sold = productsForSale()
        val details = params.productList.mapNotNull { asked ->
            sold.firstOrNull { it.productId == asked.productId && it.productType == asked.productType }
        }
        return ProductDetailsResult(BillingResult.of(BillingResponseCode.OK), details)
    }

    internal fun queryPurchasesNow(params: QueryPurchasesParams): PurchasesResult {
        if (!isReady) return PurchasesResult(notReady(), emptyList())
        val owned = BillingTestHook.owned(params.productType)
        return PurchasesResult(BillingResult.of(BillingResponseCode.OK), owned)
    }

    internal fun acknowledgeNow(params: AcknowledgePurchaseParams): BillingResult {
        if (!isReady) return notReady()
        return if (BillingTestHook.acknowledge(params.purchaseToken)) {
            BillingResult.of(BillingResponseCode.OK)
        } else {
            BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.")
        }
    }

    internal fun consumeNow(params: ConsumeParams): ConsumeResult {
        if (!isReady) return ConsumeResult(notReady(), null)
        return if (BillingTestHook.consume(params.purchaseToken)) {
            ConsumeResult(BillingResult.of(BillingResponseCode.OK), params.purchaseToken)
        } else {
            ConsumeResult(BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token."), null)
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return notReady()
        // Only the first product is read. The offer token and any subscription update parameters
        // are ignored, so an upgrade or downgrade behaves like a new purchase.
        val productDetails = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "No product given.")
        // The activity is ignored and no purchase screen appears. The outcome is posted to the
        // main looper after OK is returned, where Play Billing shows its purchase screen over the
        // activity and reports the outcome only once the user has finished there.
        val purchase = BillingTestHook.takePurchase(packageName, productDetails)
        mainHandler.post {
            if (purchase != null) {
                listener?.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null
                )
            }
        }
        return BillingResult.of(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

/**
 * What the store sells: the products of the stand-in data's package definition (products.json on the
 * class path) that name a Play product id, a plan as a subscription and a one-time purchase as a
 * one-time product, each described by the Play listing in its `google` block (title, description,
 * price and currency, and a plan's billing period), the price formatted for the device's locale.
 */
private fun productsForSale(): List<ProductDetails> {
    val definition = BillingClient::class.java.getResourceAsStream("/stub-server/products.json")
        ?.use { JSONObject(it.reader().readText()).getJSONObject("packageDefinition") } ?: return emptyList()
    fun JSONArray?.objects() = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
    val plans = definition.optJSONArray("subscriptionGroups").objects()
        .flatMap { it.optJSONArray("tiers").objects() }.flatMap { it.optJSONArray("plans").objects() }
    val products = plans.map { it to BillingClient.ProductType.SUBS } +
        definition.optJSONArray("oneTimePurchases").objects().map { it to BillingClient.ProductType.INAPP }
    return products.mapNotNull { (product, type) ->
        val listing = product.optJSONObject("google")?.takeIf { it.optString("productIdentifier").isNotEmpty() }
            ?: return@mapNotNull null
        val id = listing.getString("productIdentifier")
        val price = BigDecimal(listing.getString("price"))
        val currency = listing.getString("currency")
        val formatted = NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }.format(price)
        val micros = price.movePointRight(6).toLong()
        ProductDetails(
            productId = id,
            productType = type,
            title = listing.getString("title"),
            description = listing.getString("description"),
            subscriptionOfferDetails = if (type != BillingClient.ProductType.SUBS) null else listOf(
                ProductDetails.SubscriptionOfferDetails(
                    offerToken = "offer-$id",
                    pricingPhases = ProductDetails.PricingPhases(
                        listOf(ProductDetails.PricingPhase(listing.getString("billingPeriod"), currency, formatted, micros, 1, 0))
                    )
                )
            ),
            oneTimePurchaseOfferDetails = if (type != BillingClient.ProductType.INAPP) null else
                ProductDetails.OneTimePurchaseOfferDetails(formatted, currency, micros),
        )
    }
}

/**
 * The only way the stand-in service reports a purchase: a test calls [deliverNextPurchase], and the
 * next launched purchase flow ends paid with a purchase of the product it was launched for, which is
 * then owned. Nothing in the app calls it.
 */
object BillingTestHook {
    private var pending: String? = null
    private val owned = mutableListOf<Pair<String, Purchase>>()

    /** The next purchase flow ends as paid, with this order id. */
    @JvmStatic
    @Synchronized
    fun deliverNextPurchase(orderId: String) {
        pending = orderId
    }

    /** Forgets the pending delivery and every owned purchase. */
    @JvmStatic
    @Synchronized
    fun reset() {
        pending = null
        owned.clear()
    }

    @Synchronized
    internal fun takePurchase(packageName: String, productDetails: ProductDetails): Purchase? {
        val orderId = pending ?: return null
        pending = null
        val json = JSONObject()
            .put("orderId", orderId)
            .put("packageName", packageName)
            .put("productIds", JSONArray().put(productDetails.productId))
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", "token-$orderId")
            .put("acknowledged", false)
            .put("autoRenewing", productDetails.productType == BillingClient.ProductType.SUBS)
        return Purchase(json.toString(), "").also { owned += productDetails.productType to it }
    }

    @Synchronized
    internal fun owned(productType: String): List<Purchase> =
        owned.filter { it.first == productType }.map { it.second }

    @Synchronized
    internal fun acknowledge(token: String): Boolean {
        val index = owned.indexOfFirst { it.second.purchaseToken == token }
        if (index < 0) return false
        owned[index] = owned[index].first to owned[index].second.acknowledged()
        return true
    }

    @Synchronized
    internal fun consume(token: String): Boolean = owned.removeAll { it.second.purchaseToken == token }
}
