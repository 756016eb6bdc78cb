/*
 * Bridges Google Play Billing to the app's IapPlugin contract. It lazily builds one BillingClient
 * and blocks (up to a timeout) until it connects, then queries product details and purchases,
 * acknowledges or consumes purchases, and launches the purchase flow. Most entry points serialize
 * on one Mutex. A purchase stores its package, operation, product details and callback in mutable
 * fields, and the asynchronous onPurchasesUpdated reads them to report success or error before
 * clearing them. throwOnError turns billing response codes into IapException reasons, and the
 * extension mappers convert store objects into plugin types.
 */
package tv.accedo.one.iap.google

import android.app.Activity
import android.app.Application
import android.os.ConditionVariable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.util.replaceNonBreakingSpace
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.logging.Logger
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/**
 * Registered as the client's PurchasesUpdatedListener, so purchase results from launchBillingFlow
 * come back through onPurchasesUpdated on this same instance.
 */
class GoogleBillingPlugin(
    val application: Application
) : IapPlugin, PurchasesUpdatedListener {
    companion object {
        /**
         * Each block() in awaitReadyState waits up to this long. One call can block for about 6000
         * ms in the worst case: one wait for an earlier attempt, then one for its own attempt.
         */
        const val INIT_TIMEOUT_MILLIS = 3000L

        @JvmField
        val FACTORY = object : IapPlugin.IapPluginFactory {
            override fun create(application: Application): IapPlugin =
                GoogleBillingPlugin(application)
        }
    }

    /**
     * Kotlin's Mutex is not reentrant, so a method holding it must only call the unlocked helpers
     * (getProductsDetails and the two-argument getPurchases). Calling another locked entry point
     * from inside would suspend forever.
     */
    private val mutex = Mutex()
    override val key: String = "google"
    override val name: String = "Google Play"

    /**
     * These four fields describe the single purchase in flight. purchase sets them before
     * launching the flow, onPurchasesUpdated reads them and clears all four in its finally block,
     * and disconnect clears all but the callback.
     */
    var purchaseCallback: IapPlugin.PurchaseCallback? = null
    var purchaseOperation: IapPlugin.PurchaseOperation? = null
    var purchaseItem: ProductDetails? = null
    var purchasePackage: IapPlugin.OnePackage? = null
    /**
     * Built on first use by getSafeBillingClient. disconnect sets it back to null, so the next
     * call builds and connects a fresh client.
     */
    var googleBillingClient: BillingClient? = null
    /**
     * Starts open, so the first block() returns at once. It is closed while a connection attempt
     * is running and reopened by either listener callback, so waiters are released on failure as
     * well as on success.
     */
    var isInitializing = ConditionVariable(true)

    init {
        // Lifecycle observers must be added on the main thread, hence the Main dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    // ON_STOP of the process lifecycle fires when the whole app moves to the
                    // background, not when a single activity stops.
                    if (event == Lifecycle.Event.ON_STOP) {
                        disconnect()
                    }
                }
            })
        }
    }

    /**
     * Runs under the mutex. It gets a connected client, acknowledges the purchase by its token,
     * and throws IapException for any non-OK code. The purchase-flavoured unknown reason is used
     * for codes that have no mapping.
     */
    override suspend fun acknowledgePurchase(
        purchase: IapPlugin.OnePurchase,
        packageType: IapPlugin.OnePackage.Type
    ) {
        mutex.withLock {
            Logger.d("Acknowledging purchase with orderId: ${purchase.orderId}")
            val billingClient = getSafeBillingClient()
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            val acknowledgeResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
            acknowledgeResult.throwOnError(isPurchaseResult = true)
            Logger.d("Purchase acknowledged successfully: ${purchase.orderId}")
        }
    }

    /**
     * This blocks the calling thread through ConditionVariable rather than suspending. It first
     * waits for any connection attempt still in progress. If the client is still not ready, it
     * starts its own attempt and waits again. Readiness is then checked again because both
     * callbacks open the condition, and the timeout can also end the wait.
     */
    fun awaitReadyState(billingClient: BillingClient) {
        isInitializing.block(INIT_TIMEOUT_MILLIS)
        if (!billingClient.isReady) {
            Logger.d("BillingClient: Start connection...")
            // The condition must be closed before startConnection so that the second block()
            // really waits for a listener callback. Any other thread that enters meanwhile also
            // waits at the first block().
            isInitializing.close()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Logger.d("onBillingSetupFinished: ${billingResult.getMessage()}")
                    isInitializing.open()
                }

                override fun onBillingServiceDisconnected() {
                    Logger.d("onBillingServiceDisconnected")
                    isInitializing.open()
                }
            })
        }
        // If the client was already ready, the condition is still open and this returns
        // immediately.
        isInitializing.block(INIT_TIMEOUT_MILLIS)
        if (!billingClient.isReady) {
            throw IapPlugin.IapException(
                reason = IapPlugin.IapException.Reason.PURCHASE_BILLING_CLIENT_NOT_READY,
                message = "BillingClient not ready."
            )
        }
    }

    /**
     * Unlike the other store calls, this does not take the mutex. The rest mirrors
     * acknowledgePurchase, using the consume result's embedded BillingResult.
     */
    override suspend fun consumePurchase(
        purchase: IapPlugin.OnePurchase,
        packageType: IapPlugin.OnePackage.Type
    ) {
        Logger.d("Start to consume purchase with orderId: ${purchase.orderId}")
        val billingClient = getSafeBillingClient()
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val consumeResult = billingClient.consumePurchase(consumeParams)
        consumeResult.billingResult.throwOnError(isPurchaseResult = true)
        Logger.d("Purchase consumed successfully: ${purchase.orderId}")
    }

    /**
     * Queries subscriptions first, then in-app items, tagging each with its sku type. The result
     * lists subscriptions before in-app purchases. A failure in either query throws, and no
     * partial list is returned.
     */
    override suspend fun getPurchases(): List<IapPlugin.OnePurchase> =
        mutex.withLock {
            val billingClient = getSafeBillingClient()
            val subscriptionPurchases =
                getPurchases(billingClient, BillingClient.ProductType.SUBS).map {
                    it.toOnePurchase(
                        IapPlugin.OneSkuType.SUBSCRIPTION
                    )
                }
            val inAppPurchases =
                getPurchases(billingClient, BillingClient.ProductType.INAPP).map {
                    it.toOnePurchase(
                        IapPlugin.OneSkuType.IN_APP_PURCHASE
                    )
                }
            subscriptionPurchases + inAppPurchases
        }

    /**
     * Unlocked overload, so purchase can call it while already holding the mutex.
     */
    suspend fun getPurchases(
        billingClient: BillingClient,
        type: String
    ): List<Purchase> {
        val purchasesResult = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build()
        )
        purchasesResult.billingResult.throwOnError(isPurchaseResult = true)
        return purchasesResult.purchasesList
    }

    /**
     * Reuses the stored client after waiting for it to be ready. Otherwise it builds one with
     * pending purchases enabled and this class as listener. It stores the new client before
     * connecting, so a failed connection leaves it in place for the next call to retry.
     */
    private fun getSafeBillingClient(): BillingClient {
        return googleBillingClient?.also { awaitReadyState(it) } ?: BillingClient
            .newBuilder(application)
            .setListener(this)
            .enablePendingPurchases()
            .build()
            .also { googleBillingClient = it }
            .also { awaitReadyState(it) }
    }

    /**
     * mapNotNull drops products that have no usable price data (see toOneSkuDetails), so the
     * result can be shorter than the sku list.
     */
    override suspend fun getSkuDetails(skus: List<String>): List<IapPlugin.SkuDetails> =
        mutex.withLock {
            getProductsDetails(skus).mapNotNull { it.toOneSkuDetails() }
        }

    /**
     * Each id is queried once as SUBS and once as INAPP, because every query here uses a single
     * product type. Ids unknown to the store simply do not appear. For example, ids [subA, itemB]
     * yield subA's details from the first query followed by itemB's from the second. Errors use
     * the non-purchase unknown reason.
     */
    suspend fun getProductsDetails(productIds: List<String>): List<ProductDetails> {
        if (productIds.isEmpty()) {
            return emptyList()
        }
        val billingClient = getSafeBillingClient()

        val subsProductList = productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val inAppProductList = productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(subsProductList)
            .build()
        val result = billingClient.queryProductDetails(params)
        result.billingResult.throwOnError()
        val subResult = result.productDetailsList ?: emptyList()

        val inAppParams = QueryProductDetailsParams.newBuilder()
            .setProductList(inAppProductList)
            .build()
        val inAppResult = billingClient.queryProductDetails(inAppParams)
        inAppResult.billingResult.throwOnError()
        val inAppSkuDetails = inAppResult.productDetailsList ?: emptyList()

        return subResult + inAppSkuDetails
    }

    /**
     * Result delivery is split. The busy and missing-product cases are reported through
     * purchaseCallback, while a failure to launch the flow is thrown. A successful launch reports
     * its outcome later via onPurchasesUpdated.
     */
    override suspend fun purchase(
        activity: Activity,
        purchaseCallback: IapPlugin.PurchaseCallback,
        packageToPurchase: IapPlugin.OnePackage,
        packageToReplace: IapPlugin.OnePackage?,
        purchaseOperation: IapPlugin.PurchaseOperation?,
    ) {
        mutex.withLock {
            val skuDetails = packageToPurchase.skuDetails
            // Any one of these three fields being set counts as a purchase already in progress.
            // The new request is rejected without touching the stored state.
            if (purchasePackage != null || this.purchaseOperation != null || purchaseItem != null) {
                purchaseCallback.onPurchaseError(
                    IapPlugin.IapException(
                        reason = IapPlugin.IapException.Reason.PURCHASE_ALREADY_IN_PROGRESS,
                        message = "Failed to purchase '${skuDetails.productId}', " +
                                "because purchase is already in progress.."
                    )
                )
            } else {
                val billingClient = getSafeBillingClient()
                // Subscription results are listed first, so if an id exists as both types, the
                // subscription details are the ones purchased.
                val productDetails =
                    getProductsDetails(listOf(skuDetails.productId)).firstOrNull()
                if (productDetails == null) {
                    Logger.w("ProductDetails not found for product id:" + skuDetails.productId)
                    purchaseCallback.onPurchaseError(
                        IapPlugin.IapException(
                            reason = IapPlugin.IapException.Reason.PURCHASE_STORE_ITEM_UNAVAILABLE,
                            message = "Failed to purchase '${skuDetails.productId}', " +
                                    "because store item is unavailable."
                        )
                    )
                } else {
                    Logger.d("Resolved product details during purchase: $productDetails")
                    // The fields must be set before launchBillingFlow, because onPurchasesUpdated
                    // relies on them to pick and describe the purchase.
                    this.purchasePackage = packageToPurchase
                    this.purchaseOperation = purchaseOperation
                    this.purchaseItem = productDetails
                    this.purchaseCallback = purchaseCallback

                    val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(productDetails)
                    // Only subscription products carry offer details, so the presence of a token
                    // is what classifies this as a subscription purchase. The first offer is
                    // always the one used.
                    val subscriptionOfferToken = productDetails.subscriptionOfferDetails
                        ?.first()
                        ?.offerToken
                    if (subscriptionOfferToken != null) {
                        Logger.i("SubscriptionOfferToken present, it's considered a subscription purchase, product id (sku): ${skuDetails.productId}")
                        productDetailsParamsBuilder.setOfferToken(subscriptionOfferToken)
                        // Replacement only happens when the old product is found among the user's
                        // current subscription purchases. If no match is found, this silently
                        // becomes a plain new subscription purchase.
                        if (packageToReplace != null) {
                            val oldSkuToReplace = packageToReplace.skuDetails.productId
                            val subscriptions = getPurchases(billingClient, BillingClient.ProductType.SUBS)
                            subscriptions
                                .firstOrNull { it.products.contains(oldSkuToReplace) }
                                ?.also {
                                    // With DEFERRED, the switch takes effect at the next renewal.
                                    // With WITH_TIME_PRORATION, it applies immediately and credits
                                    // the remaining time.
                                    val replacementMode = if (purchaseOperation == IapPlugin.PurchaseOperation.DOWNGRADE) {
                                        SubscriptionUpdateParams.ReplacementMode.DEFERRED
                                    } else {
                                        SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                                    }
                                    Logger.i("Prepare subscription replace operation using replacement mode ${
                                        replacementModeToString(replacementMode)}: " +
                                            "\n\tSKU to replace: $oldSkuToReplace, " +
                                            "\n\tSKU to purchase: ${skuDetails.productId}")
                                    billingFlowParamsBuilder.setSubscriptionUpdateParams(
                                        SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(it.purchaseToken)
                                            .setSubscriptionReplacementMode(replacementMode)
                                            .build()
                                    )
                                }

                        }
                    } else {
                        Logger.i("No offer token present, it's an in-app item purchase with: ${skuDetails.productId}")
                    }
                    billingFlowParamsBuilder.setProductDetailsParamsList(
                        listOf(productDetailsParamsBuilder.build())
                    )
                    val billingFlowParams = billingFlowParamsBuilder.build()
                    // If launching throws, the purchase fields are reset so that the next purchase
                    // call is not rejected as already in progress. purchaseCallback is left as it
                    // was.
                    val billingResult = try {
                        billingClient.launchBillingFlow(activity, billingFlowParams)
                    } catch (e: Exception) {
                        Logger.e(e, "Launch billing flow had run into error, skuDetails: ${skuDetails.productId}")
                        this@GoogleBillingPlugin.purchasePackage = null
                        this@GoogleBillingPlugin.purchaseOperation = null
                        this@GoogleBillingPlugin.purchaseItem = null
                        throw IapPlugin.IapException(
                            reason = IapPlugin.IapException.Reason.PURCHASE_STORE_ISSUE,
                            message = e.message
                        )
                    }
                    Logger.d("launchBillingFlow: BillingResponse ${billingResult.getMessage()}")
                }
            }
        }
    }

    /**
     * Acts only on a ready client. A client that is not ready is kept and reused by the next
     * getSafeBillingClient call. The purchase fields are cleared here, except purchaseCallback.
     */
    fun disconnect() {
        googleBillingClient
            ?.takeIf { client -> client.isReady }
            ?.also {
                it.endConnection()
                googleBillingClient = null
                purchasePackage = null
                purchaseOperation = null
                purchaseItem = null
                Logger.d("Disconnecting Google BillingClient.")
            }
            ?: run { Logger.d("Google BillingClient was not ready, ignoring disconnect request.") }
    }

    /**
     * Used only to build readable log output. Codes outside the listed constants fall back to the
     * unknown label.
     */
    private fun replacementModeToString(@SubscriptionUpdateParams.ReplacementMode replacementMode: Int) =
        when(replacementMode) {
            SubscriptionUpdateParams.ReplacementMode.DEFERRED  -> "DEFERRED"
            SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE  -> "CHARGE_FULL_PRICE"
            SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION -> "WITHOUT_PRORATION"
            SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION -> "WITH_TIME_PRORATION"
            SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE -> "CHARGE_PRORATED_PRICE"
            else -> "UNKNOWN_REPLACEMENT_MODE"
        }

    /**
     * Formats as, for example, (Code: 3, Message: "details"). It is used in logs and as the
     * IapException message.
     */
    fun BillingResult.getMessage() =
        "(Code: $responseCode, Message: \"$debugMessage\")"

    /**
     * A non-OK result, including a user cancel, is thrown by throwOnError and passed to the stored
     * callback's onPurchaseError. The finally block always clears the purchase state, so a new
     * purchase can start. Only IapException is caught here.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        try {
            Logger.i("Purchase update detected, checking response code:" +
                    "\n\tresponse code = ${billingResult.responseCode}" +
                    "\n\tmessage = ${billingResult.getMessage()}" +
                    "\n\tdebug message = ${billingResult.debugMessage}"
            )
            billingResult.throwOnError(isPurchaseResult = true)
            purchaseCallback?.also {
                purchaseItem?.toOneSkuDetails()
                    ?.also { oneSkuDetails ->
                        // Filtering the purchase to get the skuDetails of choice
                        val purchase = if (purchaseOperation == IapPlugin.PurchaseOperation.DOWNGRADE) {
                            purchases?.firstOrNull()
                        } else {
                            val subscriptionPurchase = purchases?.firstOrNull {
                                it.products.contains(oneSkuDetails.productId)
                            }
                            subscriptionPurchase ?: purchases?.firstOrNull()
                        }

                        purchase?.also { purchase ->
                            it.onPurchaseSuccess(
                                purchase.toOnePurchase(oneSkuDetails.skuType),
                                oneSkuDetails
                            )
                        } ?: throw IapPlugin.IapException(
                            reason = IapPlugin.IapException.Reason.PURCHASE_UPDATE_ITEM_NOT_FOUND_IN_PURCHASES_LIST,
                            message = "Purchase for item not found in purchases list."
                        )
                    }
                    ?: throw IapPlugin.IapException(
                        reason = IapPlugin.IapException.Reason.PURCHASE_UPDATE_ITEM_NOT_FOUND_IN_PURCHASES_LIST,
                        message = "Purchase item is null. Purchased item details is unknown."
                    )
            } ?: run { Logger.w("Purchase callback is null, ignoring purchase update.") }
        } catch (e: IapPlugin.IapException) {
            // If the callback is null, the error is dropped.
            purchaseCallback?.onPurchaseError(e)
        } finally {
            purchasePackage = null
            purchaseOperation = null
            purchaseItem = null
            purchaseCallback = null
        }
    }

    /**
     * Codes with a dedicated reason map the same way in every context. isPurchaseResult only
     * chooses between PURCHASE_UNKNOWN and UNKNOWN for codes not listed below, such as a generic
     * ERROR.
     */
    fun BillingResult.throwOnError(isPurchaseResult: Boolean = false) {
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {}

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_BILLING_UNAVAILABLE,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_ITEM_ALREADY_OWNED,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_ITEM_NOT_OWNED,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_USER_CANCELED,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_STORE_ITEM_UNAVAILABLE,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_NETWORK_ERROR,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_SERVICE_UNAVAILABLE,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_FEATURE_NOT_SUPPORTED,
                    message = getMessage(),
                )
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                throw IapPlugin.IapException(
                    reason = IapPlugin.IapException.Reason.PURCHASE_BILLING_CLIENT_NOT_READY,
                    message = getMessage(),
                )
            }

            else ->
                throw IapPlugin.IapException(
                    reason = if (isPurchaseResult) {
                        IapPlugin.IapException.Reason.PURCHASE_UNKNOWN
                    } else {
                        IapPlugin.IapException.Reason.UNKNOWN
                    },
                    message = getMessage(),
                )
        }
    }

    /**
     * A null orderId becomes an empty string, and productToken is always empty. Store states other
     * than PURCHASED and PENDING map to UNSPECIFIED_STATE.
     */
    fun Purchase.toOnePurchase(skuType: IapPlugin.OneSkuType): IapPlugin.OnePurchase =
        IapPlugin.OnePurchase(
            pluginKey = key,
            productIds = products,
            skuType = skuType,
            orderId = orderId ?: "",
            productToken = "",
            packageName = packageName,
            purchaseDate = purchaseTime,
            purchaseState = when (purchaseState) {
                Purchase.PurchaseState.PURCHASED -> IapPlugin.OnePurchase.PurchaseState.PURCHASED
                Purchase.PurchaseState.PENDING -> IapPlugin.OnePurchase.PurchaseState.PENDING
                else -> IapPlugin.OnePurchase.PurchaseState.UNSPECIFIED_STATE
            },
            purchaseToken = purchaseToken,
            acknowledged = isAcknowledged,
            autoRenewing = isAutoRenewing,
            originalJson = originalJson
        )

    /**
     * Returns null when no price can be derived, and callers use that to drop the product.
     * Subscriptions take their price from the first offer's pricing phases, while other types use
     * the one-time offer.
     */
    fun ProductDetails.toOneSkuDetails(): IapPlugin.SkuDetails? {
        if (productType == BillingClient.ProductType.SUBS) {
            val pricingPhases: List<ProductDetails.PricingPhase>? =
                subscriptionOfferDetails
                    ?.firstOrNull()
                    ?.pricingPhases
                    ?.pricingPhaseList

            // Skips free phases such as trials. For example, phases [0 micros trial, 4990000
            // micros monthly] select the monthly phase, so the label shows the paying price and
            // period.
            val firstNonFreePricingPhase = pricingPhases
                ?.filter { it.priceAmountMicros > 0 }
                .also { Logger.i("Get the first non-free subscription pricing phase for product: $productId") }
                ?.firstOrNull()

            // If there are no non-free pricing phases, just proceed with the first one.
            val selectedPricingPhase = firstNonFreePricingPhase
                ?: run {
                    Logger.i("Not found any non-free subscription pricing phase for product: $productId, proceed with a the first one if possible.")
                    pricingPhases?.firstOrNull()
                }

            return selectedPricingPhase?.let {
                Logger.i("Selected subscription pricing phase: ${it.toPrettyString()}")
                // For example, a title of Premium (Some App) becomes Premium, while a title with
                // no parenthesis is only trimmed.
                IapPlugin.SkuDetails(
                    productId = productId,
                    skuType = IapPlugin.OneSkuType.SUBSCRIPTION,
                    title = title.substringBefore("(")
                        .trim(), // Remove the part of the title in parentheses
                    description = description,
                    priceLabel = selectedPricingPhase.formattedPrice.replaceNonBreakingSpace(),
                    priceMicros = selectedPricingPhase.priceAmountMicros,
                    priceCurrencyCode = selectedPricingPhase.priceCurrencyCode,
                    subscriptionPeriod = selectedPricingPhase.billingPeriod
                )
            } ?: run {
                Logger.w("Subscription has no offer details or pricing phase, filter out product: $productId")
                null
            }
        } else {
            // Products with no one-time offer details yield null. subscriptionPeriod is left empty
            // for in-app items.
            return oneTimePurchaseOfferDetails?.let {
                IapPlugin.SkuDetails(
                    productId = productId,
                    skuType = IapPlugin.OneSkuType.IN_APP_PURCHASE,
                    title = title.substringBefore("(")
                        .trim(), // Remove the part of the title in parentheses
                    description = description,
                    priceLabel = it.formattedPrice.replaceNonBreakingSpace(),
                    priceMicros = it.priceAmountMicros,
                    priceCurrencyCode = it.priceCurrencyCode,
                    subscriptionPeriod = "",
                )
            } ?: run {
                Logger.w("In-app product has no oneTimePurchaseOfferDetails, filter out product: $productId")
                null
            }
        }
    }

    /**
     * Renders a pricing phase as a single line for the selection log in toOneSkuDetails.
     */
    fun ProductDetails.PricingPhase.toPrettyString(): String =
        "PricingPhase(" +
                "billingPeriod=${billingPeriod}, " +
                "priceCurrencyCode=$priceCurrencyCode, " +
                "formattedPrice=$formattedPrice, " +
                "priceAmountMicros=$priceAmountMicros, " +
                "recurrenceMode=$recurrenceMode, " +
                "billingCycleCount=$billingCycleCount" +
                ")"
}
