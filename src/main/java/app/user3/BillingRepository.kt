/*
 * Connects the in-app purchase plugin to the purchase backend. It fetches the product catalog,
 * caches the types of one-time products, turns store purchases into provider-specific JSON, and
 * posts them for validation or restore. validateAndAcknowledge runs these steps in a fixed order:
 * backend validation, package-type lookup, store acknowledgement, removal of the pending order id,
 * then consumption for consumables. The profile is refreshed afterwards whether these steps
 * succeed or fail. validatePastPurchases sends every unacknowledged purchase from the plugin
 * through that chain. Backend calls return ApiResult values from the response handler, while the
 * acknowledgement path reports failure by throwing IapException.
 */
package app.user3

import android.app.Application
import app.api.ApiResult
import app.api.NetworkException
import app.api.NetworkResponseHandler
import app.api.PurchaseApi
import app.api.getDataOrNull
import app.api.getOrThrow
import app.device.FeatureFlags
import app.user2.PurchaseStore
import app.user2.UserDataStore
import app.logging.Logger
import app.util.nullIfEmpty
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tv.accedo.one.core.model.ProductCatalog
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.plugins.interfaces.IapPlugin.IapException

class BillingRepository(
    private val application: Application,
    private val iapService: PurchaseApi,
    private val iapPluginProvider: Provider<IapPlugin>,
    private val billingDataStore: PurchaseStore,
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository,
    private val userDataStore: UserDataStore,
    private val responseHandler: NetworkResponseHandler,
) {
    /**
     * Resolves the plugin from its provider on first use only and reuses that instance afterwards;
     * Kotlin's default lazy is synchronized, so concurrent first calls still share one instance.
     */
    private val pluginLazy = lazy { iapPluginProvider.get() }

    // Keeps the provider's platform type: callers may null-check it, but need not.
    private fun getPlugin() = pluginLazy.value

    /**
     * Subscriptions map straight to SUBSCRIPTION. One-time purchases are looked up by their first
     * sku in the stored product types, so an empty skus list throws from first() instead of
     * falling back to a default.
     */
    suspend fun findPackageType(onePurchase: IapPlugin.OnePurchase): IapPlugin.OnePackage.Type {
        val type = onePurchase.skuType
        return when (type) {
            IapPlugin.OneSkuType.IN_APP_PURCHASE -> {
                val sku = onePurchase.skus.first()
                var packageTypeAsString: String? = billingDataStore.getProductType(onePurchase.skuType, sku)
                if (packageTypeAsString == null) {
                    // On a cache miss, fetching the unfiltered catalog refills the stored product
                    // types as a side effect. Its returned result is ignored, so a failed fetch
                    // just leaves the second lookup null.
                    getProducts(onePurchase.provider, null)
                    packageTypeAsString = billingDataStore.getProductType(onePurchase.skuType, sku)
                }
                // A missing type and an unrecognised type string both fall back to ENTITLEMENT, so
                // only an exact "consumable" leads to consumption in validateAndAcknowledge.
                if (packageTypeAsString == null) {
                    Logger.warn("No saved product type found for one-time purchase with sku: $sku, type: ${onePurchase.skuType}. Defaulting to ENTITLEMENT.")
                    return IapPlugin.OnePackage.Type.ENTITLEMENT
                }
                when (packageTypeAsString) {
                    "entitlement" -> IapPlugin.OnePackage.Type.ENTITLEMENT
                    "consumable" -> IapPlugin.OnePackage.Type.CONSUMABLE
                    else -> IapPlugin.OnePackage.Type.ENTITLEMENT
                }
            }

            IapPlugin.OneSkuType.SUBSCRIPTION -> IapPlugin.OnePackage.Type.SUBSCRIPTION
        }
    }

    /**
     * Requests the catalog for one provider with the user's bearer token and the app's package
     * name. It stores the one-time product types so that findPackageType can resolve them later.
     */
    suspend fun getProducts(
        purchaseProvider: String,
        entitlementsToBuy: List<String>?
    ): ApiResult<ProductCatalog> {
        return try {
            val authToken = "Bearer ${authRepository.getAccessToken()}"
            val applicationId = application.packageName
            val response = iapService.getProducts(
                purchaseProvider = purchaseProvider,
                token = authToken,
                packageName = applicationId,
                entitlements = entitlementsToBuy.nullIfEmpty(),
            )

            val apiResult = responseHandler.success(response)
            val productCatalog = apiResult.getDataOrNull()
            // Product types are saved only when the catalog, its package definition and the
            // one-time purchase list are all present; otherwise a warning is logged and the result
            // is returned unchanged.
            productCatalog?.packageDefinition?.oneTimePurchases?.let { oneTimePurchases ->
                billingDataStore.saveProductTypes(oneTimePurchases)
            } ?: run {
                Logger.warn("No one-time purchases found in product catalog, skipping saving product types.")
            }
            apiResult
        } catch (throwable: Exception) {
            Logger.exception(throwable)
            responseHandler.handleException(throwable)
        }
    }

    /**
     * For google, the receipt string is parsed as JSON and embedded as an object, so a non-JSON
     * receipt throws here and reaches the caller's catch. For amazon, only the user id and order
     * id are sent, and any other provider yields an empty object.
     */
    private fun toPurchaseJson(
        purchase: IapPlugin.OnePurchase,
        provider: String,
    ): JsonObject {
        return when (provider) {
            "google" -> buildJsonObject {
                put(
                    "purchaseType", when (purchase.skuType) {
                        IapPlugin.OneSkuType.SUBSCRIPTION -> "subscription"
                        IapPlugin.OneSkuType.IN_APP_PURCHASE -> "product"
                    }
                )
                put("receipt", Json.decodeFromString<JsonObject>(purchase.receipt))
            }

            "amazon" -> buildJsonObject {
                put("amazonUserId", purchase.userId)
                put("receiptId", purchase.orderId)
            }

            else -> buildJsonObject { }
        }
    }

    /**
     * Sends all purchases in one request under a purchases array. Each entry is serialized with
     * its own provider, but the endpoint uses the first purchase's provider. An empty list makes
     * first() throw, which goes through the same catch and handler.
     */
    suspend fun restorePurchases(purchases: List<IapPlugin.OnePurchase>): ApiResult<Any> {
        return try {
            val purchasesJson = purchases.map { purchase ->
                toPurchaseJson(purchase, purchase.provider)
            }
            val json = buildJsonObject {
                put("purchases", buildJsonArray { purchasesJson.forEach { add(it) } })
            }
            val payload = json.toString().toRequestBody("application/json".toMediaType())

            val provider = purchases.first().provider
            val authToken = "Bearer ${authRepository.getAccessToken()}"
            iapService.restorePurchases(
                purchaseProvider = provider,
                token = authToken,
                receipts = payload
            )
            // The response body is not read; a successful call always yields true.
            responseHandler.success(true)
        } catch (throwable: Exception) {
            Logger.exception(throwable)
            responseHandler.handleException(throwable)
        }
    }

    /**
     * Success wraps Unit, so callers only check for failure, for example through getOrThrow in
     * validateAndAcknowledge.
     */
    suspend fun validatePurchase(purchase: IapPlugin.OnePurchase): ApiResult<Any> {
        return try {
            val json = toPurchaseJson(purchase, purchase.provider)
            val payload = json.toString().toRequestBody("application/json".toMediaType())

            val provider = purchase.provider
            val authToken = "Bearer ${authRepository.getAccessToken()}"
            iapService.validatePurchase(provider, authToken, payload)

            responseHandler.success(Unit)
        } catch (throwable: Exception) {
            Logger.exception(throwable)
            responseHandler.handleException(throwable)
        }
    }

    /**
     * Runs on the IO dispatcher. The pending order id is removed only after validation and
     * acknowledgement have both returned, and consumption comes last. A failure at any earlier
     * step therefore leaves the order id stored as pending.
     */
    suspend fun validateAndAcknowledge(onePurchase: IapPlugin.OnePurchase) {
        withContext(Dispatchers.IO) {
            val orderId = onePurchase.orderId

            try {
                // With this debug flag set, backend validation is skipped, but acknowledgement,
                // order-id removal and consumption still run.
                if (!FeatureFlags.blockIapCoreValidation) {
                    Logger.info("Validating purchase using CORE with orderId: $orderId")
                    validatePurchase(onePurchase).getOrThrow()
                    Logger.info("Purchase with orderId: $orderId successfully validated.")
                } else {
                    Logger.info("Skip CORE purchase validation for orderId: $orderId due to DebugSettings")
                }

                // May trigger a catalog fetch when the sku's type is not cached yet.
                val packageType = findPackageType(onePurchase)

                Logger.info("Acknowledging purchase with orderId: $orderId")
                getPlugin()?.acknowledgePurchase(onePurchase, packageType)
                /**
                 * After purchase validation & acknowledgement, orderId is removed
                 * from the list of pending transactions in user data.
                 */
                billingDataStore.removeOrderId(userDataStore.getUserData().userId, orderId)
                Logger.info("Purchase with orderId: $orderId successfully acknowledged. Removing orderId as pending for user.")

                // Consume one-time purchases
                if (packageType == IapPlugin.OnePackage.Type.CONSUMABLE) {
                    Logger.info("Consuming one-time purchase with orderId: $orderId")
                    getPlugin().consumePurchase(onePurchase, packageType)
                    Logger.info("Purchase with orderId: $orderId successfully consumed.")
                }
            } catch (networkException: NetworkException) {
                Logger.warn("Purchase with orderId: $orderId was NOT validated in A1.")
                // Maps network failures by error code. CONFLICT and SERVER_ERROR get their own
                // reasons, and any other code becomes PURCHASE_VALIDATION_FAILED; every variant
                // carries the order id.
                when (networkException.errorCode) {
                    NetworkErrorCodes.CONFLICT -> throw IapException(
                        reason = IapException.Reason.PURCHASE_VALIDATION_CONFLICT,
                        message = "Purchase with orderId: $orderId was NOT validated in A1 due to CONFLICT.",
                        orderId = orderId,
                    )

                    NetworkErrorCodes.SERVER_ERROR -> throw IapException(
                        reason = IapException.Reason.PURCHASE_VALIDATION_SERVER_FAILURE,
                        message = "Purchase with orderId: $orderId was NOT validated in A1 due to SERVER ERROR.",
                        orderId = orderId,
                    )

                    else -> throw IapException(
                        reason = IapException.Reason.PURCHASE_VALIDATION_FAILED,
                        message = "Purchase with orderId: $orderId was NOT validated in A1 due to unexpected state (error code = ${networkException.errorCode}).",
                        orderId = orderId,
                    )
                }
            } catch (iapException: IapException) {
                // Catches only IapExceptions thrown from the try body, because the ones created in
                // the NetworkException clause above are not caught by a sibling clause. Exceptions
                // of other types pass both clauses without this warning.
                Logger.warn("Purchase with orderId: $orderId was NOT acknowledged in Store.")
                // The rethrow still runs the finally block, so the profile refresh happens on
                // success and on every failure.
                throw iapException
            } finally {
                // Refreshing the user profile.
                userRepository.getProfile()
            }
        }
    }

    /**
     * Re-processes purchases that the store still reports as unacknowledged. Errors are logged and
     * never thrown to the caller.
     */
    suspend fun validatePastPurchases() {
        try {
            Logger.info("Validating past purchases.")
            // A missing plugin becomes an IapException, so the outer catch logs it the same way as
            // a failing getPurchases call.
            val plugin = getPlugin() ?: throw IapException(
                reason = IapException.Reason.OFFERS_LOADING_IAP_PLUGIN_UNAVAILABLE,
                message = "IAP plugin not initialized, ignoring past purchase validation."
            )

            val purchases = withContext(Dispatchers.IO) { plugin.getPurchases() }
            if (purchases.isEmpty()) {
                Logger.info("No available purchases to validate.")
            } else {
                // Purchases are handled one after another, each in its own try, so one failed
                // validation does not stop the rest.
                purchases.filter { !it.isAcknowledged }.forEach { purchase ->
                    try {
                        Logger.info("Found unacknowledged purchase with orderId ${purchase.orderId}. Trying to validate.")
                        validateAndAcknowledge(purchase)
                    } catch (throwable: Exception) {
                        Logger.error(throwable, "Failed to validate past purchase with orderId ${purchase.orderId}, OnePurchase = $purchase.")
                    }
                }
            }
        } catch (throwable: Exception) {
            Logger.error(throwable, "Failed to get past purchases for silent validation.")
        }
    }
}
