package app.user3

import timber.log.Timber
import android.app.Application
import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.UserApi
import app.binding.BindingContexts
import app.page.parser.PageResponseParser
import app.user2.UserDataStore
import app.util.toPeriodLabel
import app.util.resolveSubscriptionExpiration
import app.util.sdkIapPlatform
import app.util.user
import app.util.toJsonArrayString
import app.util.toJsonObjectString
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.Entitlements
import tv.accedo.one.core.model.ProfileComponent
import tv.accedo.one.core.model.Subscription
import tv.accedo.one.core.model.content.CompactResponse
import tv.accedo.one.core.model.personalisation.MultiSelectComponent
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import javax.inject.Provider

/**
 * Serves user-related endpoints. Each public suspend method gets an access token from
 * authRepository, calls UserApi with a "Bearer" header, copies selected results into userDataStore
 * or GlobalBindingContext, and returns an ApiResult built by responseHandler. Any Exception thrown
 * along the way becomes a failure result instead of reaching the caller. iapPlugin is a Provider,
 * and in this class it is only resolved inside resolveSubscriptionList.
 */
class UserRepository(
    private val application: Application,
    private val userService: UserApi,
    private val userDataStore: UserDataStore,
    private val authRepository: AuthRepository,
    private val responseHandler: NetworkResponseHandler,
    private val iapPlugin: Provider<IapPlugin>,
) {

    // region Profile API
    suspend fun getProfile(): ApiResult<ProfileComponent> {
        return try {
            // If the token lookup throws, no API call is made and the catch below turns the
            // exception into a failure result.
            val accessToken = authRepository.getAccessToken()
            // Fetch data from api
            val profile = userService.getProfile(
                "Bearer $accessToken"
            )

            // Resets subscription, subscriptions and entitlements under "user" to null before
            // anything is stored. The later update writes subscription and subscriptions again but
            // never sets entitlements.
            GlobalBindingContext.update(
                BindingContexts.createDictionary(
                    "user",
                    mapOf(
                        "subscription" to null,
                        "subscriptions" to null,
                        "entitlements" to null,
                    )
                )
            )

            // Process profile subscriptions and entitlements
            userDataStore.setProfile(profile.userId, profile.profile.email, profile.profile)
            // The profile and its entitlements are saved to the store before subscription
            // resolution starts, so a failure in that resolution cannot stop them being stored.
            userDataStore.setEntitlement(profile.entitlements)
            // Gives null when the profile has no subscriptions or when resolution throws. Gives an
            // empty list when every subscription has the "UNKNOWN" purchase method.
            val userEntitlementSubscriptionList2 = resolveSubscriptionList(profile.entitlements)

            // The same platform value that resolveSubscriptionList compares against each
            // subscription's purchaseMethod.
            val iapPlatform = application.sdkIapPlatform
            val globalContext = GlobalBindingContext
            globalContext.update(
                BindingContexts.createDictionary(
                    "user",
                    mapOf(
                        "authentication" to profile.authentication,
                        "userId" to profile.userId,
                        "subscription" to userEntitlementSubscriptionList2?.firstOrNull {
                            // Exposes the first resolved map whose purchaseMethod equals the
                            // platform value. It is null when the list is null or when only other
                            // purchase methods are present.
                            it["purchaseMethod"] == iapPlatform
                        },
                        "subscriptions" to userEntitlementSubscriptionList2.let {
                            // subscriptions is never exposed as null or empty. For example, a
                            // profile with no subscriptions yields listOf(null), a one-element
                            // list holding null, while a two-item list passes through unchanged.
                            if (it.isNullOrEmpty()) listOf(null) else it
                        },
                    )
                )
            )

            // Logs the merged "user" dictionary, so the output shows the state after both updates.
            Timber.i("getProfile() -> GlobalContext.user as the results in ${globalContext.user.size} items:\n${globalContext.user.toJsonObjectString()}")

            // The caller receives the raw profile response, not the binding-context maps built
            // above.
            responseHandler.success(profile)
        } catch (e: Exception) {
            Timber.e(e)
            responseHandler.handleException(e)
        }
    }

    /**
     * Fetches the full favorites list and replaces the stored favorite ids with the objectId of
     * every returned item.
     */
    suspend fun refreshFavorites(): ApiResult<CompactResponse> {
        return try {
            val accessToken = authRepository.getAccessToken()

            val response = userService.getFavoritesAll(
                "Bearer $accessToken"
            )
            // Overwrites the stored list instead of merging it, so ids added locally but missing
            // from the response are dropped.
            userDataStore.setFavoriteItemIds(response.data.map { it.objectId })

            responseHandler.success(response)
        } catch (e: Exception) {
            Timber.e(e)
            responseHandler.handleException(e)
        }
    }

    /**
     * Replaces the stored playback progress with the watch history returned by the server.
     */
    suspend fun refreshPlaybackProgress(): ApiResult<CompactResponse> {
        return try {
            val accessToken = authRepository.getAccessToken()

            val response = userService.getWatchHistoryAll(
                "Bearer $accessToken"
            )
            // associate keeps the last entry for each key. If the response lists the same objectId
            // twice with progress 10 and then 40, 40 is stored.
            userDataStore.setPlaybackProgress(response.data.associate { it.objectId to it.watched.progress })

            responseHandler.success(response)
        } catch (e: Exception) {
            Timber.e(e)
            responseHandler.handleException(e)
        }
    }

    /**
     * Reports true as soon as deleteProfile returns without throwing; the response itself is not
     * inspected. This method neither clears local user data nor logs failures.
     */
    suspend fun deleteUser(): ApiResult<Boolean> {
        return try {
            val accessToken = authRepository.getAccessToken()

            val res = userService.deleteProfile("Bearer $accessToken")

            responseHandler.success(true)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * Builds the binding context structures (Map<String, Any?>) exposed for the profile subscription values.
     *
     * Schema when the SKU details and the purchase of a platform subscription are resolved:
     * ```
     * [Map(
     *     "sku" to <SkuDetails>,
     *     "name" to <SkuDetails>,
     *     "cost" to <SkuDetails>,
     *     "productType" to <SkuDetails>,
     *     "subscriptionPeriod" to <SkuDetails>,
     *
     *     "isAcknowledged" to <OnePurchase>,
     *     "isAutoRenewing" to <OnePurchase>,
     *     "purchaseTime" to <OnePurchase>,  // In unix epoch seconds
     *     "renewalDate" to <OnePurchase + SkuDetails>,  // In unix epoch seconds
     *
     *     "label" to <Subscription.label>,
     *     "purchaseMethod" to <Subscription.purchaseMethod>,
     *
     *     "purchaseMethodTranslationKey" to <Subscription.purchaseMethodTranslationKey>, if present
     * ), ...]
     * ```
     * Otherwise a subscription is exposed with "id", "label", "purchaseMethod" and, if present,
     * "purchaseMethodTranslationKey".
     *
     * Subscriptions with the "UNKNOWN" purchase method are left out.
     *
     * @param entitlements Profile or User entitlements
     * @return a Nullable list of [Map]<[String], [Any]> in which each [Map] represents a Subscription data object;
     * `null` when the user has no subscription or an exception occurred
     */
    private suspend fun resolveSubscriptionList(entitlements: Entitlements): List<Map<String, Any?>>? {
        return try {
            // Returns null rather than an empty list here. getProfile then exposes subscription as
            // null and subscriptions as listOf(null).
            if (entitlements.subscriptions.isEmpty()) {
                Timber.i("resolveSubscriptionList() -> User does not have any subscription, ignoring subscription list resolving.")
                return@resolveSubscriptionList null
            }

            // A missing plugin throws, and the outer catch turns that into a null result, so no
            // subscription maps are produced at all.
            val iapPlugin = iapPlugin.get() ?: throw IapPlugin.IapException(
                IapPlugin.IapException.Reason.USER_REPOSITORY_IAP_PLUGIN_UNAVAILABLE,
                "IAP plugin not initialized, ignoring get latest purchase.",
            )

            val platformPurchaseMethod = application.sdkIapPlatform
            Timber.i("resolveSubscriptionList() -> Platform purchase method: $platformPurchaseMethod")
            Timber.i("resolveSubscriptionList() -> Original user profile subscriptions before filtering: ${entitlements.subscriptions}")

            // Only subscriptions bought through this platform's store are looked up in the IAP
            // plugin; the others are exposed with basic fields further down.
            val platformSubscriptions = entitlements.subscriptions.filter { subscription -> subscription.purchaseMethod == platformPurchaseMethod }

            // mapNotNull drops platform subscriptions that have no product id, so they never reach
            // getSkuDetails.
            val platformSubscriptionSkuList = platformSubscriptions.mapNotNull { subscription ->
                with(Subscription) { subscription.getProductId(application) }
            }
            Timber.d("resolveSubscriptionList() -> Filtered platform SKU list to resolve SKU details which are owned by the user: $platformSubscriptionSkuList")

            // This call is not wrapped in its own try. If it throws, the whole resolution returns
            // null, unlike a getPurchases failure.
            val platformSkuDetails = iapPlugin.getSkuDetails(platformSubscriptionSkuList)
            Timber.d("resolveSubscriptionList() -> Resolved SkusDetails list which are owned by the user: $platformSkuDetails")

            // Purchases are queried only when there is at least one SKU. A getPurchases failure
            // degrades to an empty list, so every subscription still comes out in the basic form
            // instead of being lost.
            val platformPurchaseList = (if (platformSubscriptionSkuList.isEmpty()) {
                Timber.i("resolveSubscriptionList() -> Empty platform SKU list, skipping to fetch the corresponding last purchases.")
                emptyList()
            } else {
                try {
                    iapPlugin.getPurchases()
                } catch (e: Exception) {
                    Timber.e(e, "resolveSubscriptionList() ->  Unexpected exception while fetching platform purchases, fall back to empty purchase list.")
                    emptyList()
                }
            })
            Timber.d("resolveSubscriptionList() -> User purchases by the platform store ($platformPurchaseMethod): $platformPurchaseList")

            // Keep only the subscriptions whose purchase method is known
            val ownedSubscriptions = entitlements.subscriptions
                .filterNot { subscription -> subscription.purchaseMethod == "UNKNOWN" }
            // Maps every non-UNKNOWN subscription, including those from other purchase methods.
            // These always take the basic branch because of the purchaseMethod check below.
            val res = ownedSubscriptions.map { subscription ->
                val sku = with(Subscription) { subscription.getProductId(application) }
                // Shadows the outer SKU-details list with the single entry matching this
                // subscription's product id, or null.
                val platformSkuDetails = platformSkuDetails.find { skuDetail -> skuDetail.sku == sku }
                // Takes the first purchase whose SKU list contains this product id. With no match,
                // or with an empty purchase list, the subscription falls back to the basic form.
                val platformPurchases = platformPurchaseList.find { purchase -> sku in purchase.skus }

                // The detailed map needs all three things: the platform purchase method, matching
                // SKU details and a matching purchase. The purchase timestamps are divided by 1000
                // to turn milliseconds into seconds; for example 1650000123456 becomes 1650000123.
                val entitySubscription: MutableMap<String, Any?> = if (subscription.purchaseMethod == platformPurchaseMethod && platformSkuDetails != null && platformPurchases != null) {
                    Timber.d("resolveSubscriptionList() -> Supported purchase method: ${subscription.purchaseMethod}, expose details for sku: $sku")
                    mutableMapOf(
                        "sku" to platformSkuDetails.sku,
                        "name" to platformSkuDetails.title,
                        "cost" to platformSkuDetails.getPriceAmountMicros(),
                        "productType" to platformSkuDetails.type,
                        "subscriptionPeriod" to platformSkuDetails.toPeriodLabel(),
                        "isAcknowledged" to platformPurchases.isAcknowledged,
                        "isAutoRenewing" to platformPurchases.isAutoRenewing,
                        "purchaseTime" to (platformPurchases.purchaseTime / 1000),
                        "renewalDate" to (platformPurchases.resolveSubscriptionExpiration(platformSkuDetails) / 1000),
                        "label" to subscription.label,
                        "purchaseMethod" to subscription.purchaseMethod,
                    )
                } else {
                    // These two values are copied out only to be logged; the map below reads them
                    // from subscription again.
                    val basePurchaseMethod = subscription.purchaseMethod
                    val basePurchaseMethodTKey = subscription.purchaseMethodTranslationKey
                    Timber.d(
                        """
                            |resolveSubscriptionList() -> Can not resolve all subscription details, data sources:
                            |      sku: $sku
                            |      skuDetails: $platformSkuDetails
                            |      purchase $platformPurchases
                            |      purchaseMethod: $basePurchaseMethod
                            |      purchaseMethodTranslationKey: $basePurchaseMethodTKey
                        """.trimMargin(),
                    )
                    // The basic form carries the subscription id, which the detailed form lacks,
                    // and has none of the store fields such as sku, cost or renewalDate.
                    mutableMapOf(
                        "id" to subscription.id,
                        "label" to subscription.label,
                        "purchaseMethod" to subscription.purchaseMethod,
                    )
                }
                // Added to either form when present, which is why the map types above are mutable.
                subscription.purchaseMethodTranslationKey?.let { purchaseMethodTranslationKey ->
                    entitySubscription["purchaseMethodTranslationKey"] = purchaseMethodTranslationKey
                }
                entitySubscription
            }
            Timber.d("resolveSubscriptionList() -> Exposed subscriptions: ${res.toJsonArrayString()}")

            return@resolveSubscriptionList res
        } catch (e: Exception) {
            Timber.e(e)
            // Any failure, including a missing IAP plugin, is logged and reported as null.
            // getProfile treats that the same as having no subscriptions.
            null
        }
    }

    /**
     * Fetches the whole profile but returns only its preferences map. Unlike getProfile, it
     * updates neither the store nor the binding context.
     */
    suspend fun getUserPreferences(): ApiResult<Map<String, Any>> {
        return try {
            val accessToken = authRepository.getAccessToken()
            val profile = userService.getProfile(
                "Bearer $accessToken"
            )

            responseHandler.success(profile.profile.preferences)
        } catch (e: Exception) {
            Timber.e(e)
            responseHandler.handleException(e)
        }
    }

    suspend fun getUserPreferencesComponent(): ApiResult<MultiSelectComponent> {
        return try {
            val accessToken = authRepository.getAccessToken()
            val mainPageResponse =
                userService.getProfilePreferences("Bearer $accessToken")

            // Takes the first element of the "display" array whose "variant" is "multi_select". If
            // "display" is not an array, or an element is not an object, the jsonArray and
            // jsonObject accessors throw and the outer catch returns a failure.
            val preferencesContentJson = mainPageResponse["display"]
                ?.jsonArray
                ?.find {
                    it.jsonObject["variant"]?.jsonPrimitive?.contentOrNull == "multi_select"
                }

            // A response without that component is reported as a failure through handleException,
            // using a locally created exception; it is not returned as an empty success.
            return@getUserPreferencesComponent if (preferencesContentJson != null) {
                responseHandler.success(
                    PageResponseParser
                        .DEFAULT_JSON
                        .decodeFromJsonElement<MultiSelectComponent>(preferencesContentJson)
                )
            } else {
                val exception =
                    Exception("No multi_select component found in the response.")
                Timber.w("No multi_select component found in the response: $mainPageResponse")
                responseHandler.handleException(exception)
            }
        } catch (e: Exception) {
            Timber.e(e)
            responseHandler.handleException(e)
        }
    }

    suspend fun saveUserPreferences(data: HashMap<String, List<String>>): ApiResult<Boolean> {
        return try {
            // Builds one JSON array per preference key, for example {"genres": ["a", "b"]}. Keys
            // follow HashMap iteration order, which is unspecified.
            val jsonObject = buildJsonObject {
                data.forEach { (key, values) ->
                    put(
                        key,
                        buildJsonArray {
                            values.forEach { value ->
                                add(value)
                            }
                        }
                    )
                }
            }
            val accessToken = authRepository.getAccessToken()
            val response = userService.updateProfilePreferences(
                "Bearer $accessToken",
                jsonObject
            )
            // The prompt is dismissed only after the update call returns without throwing.
            userDataStore.dismissPreferencesPrompt()
            // Reloads the profile so the store and binding context reflect the saved preferences.
            // getProfile returns its own ApiResult instead of throwing, and that result is
            // ignored, so a failed reload still yields success(true).
            getProfile()
            responseHandler.success(true)
        } catch (e: Exception) {
            Timber.e(e)
            responseHandler.handleException(e)
        }
    }
    // endregion

    // region User Favorite
    suspend fun addFavorite(id: String, type: String): ApiResult<Boolean> {
        // The local favorite list changes only after the server call succeeds, so a failed request
        // leaves the store as it was.
        return try {
            val accessToken = authRepository.getAccessToken()
            // Construct the JSON body specifically for adding a favorite
            val requestBody = buildJsonObject {
                put("id", id)
                put("type", type)
            }
            val response = userService.addFavorites(
                "Bearer $accessToken",
                requestBody
            )
            addProfileId(id)
            responseHandler.success(true)
        } catch (e: Exception) {
            Timber.e(e)
            // On failure, refreshes the global binding context while the store is left unchanged.
            GlobalBindingContext.refresh()
            responseHandler.handleException(e)
        }
    }

    /**
     * Mirrors addFavorite: the id is removed locally only after the server accepts the removal.
     */
    suspend fun removeFavorite(id: String, type: String): ApiResult<Boolean> {
        return try {
            val accessToken = authRepository.getAccessToken()
            // Construct the JSON body specifically for removing a favorite
            val requestBody = buildJsonObject {
                put("id", id)
                put("type", type)
            }

            val response = userService.removeFavorites(
                "Bearer $accessToken",
                requestBody
            )
            removeProfileId(id)
            responseHandler.success(true)
        } catch (e: Exception) {
            Timber.e(e)
            GlobalBindingContext.refresh()
            responseHandler.handleException(e)
        }
    }

    /**
     * Reads the stored list, returns early if the id is already there, and otherwise saves a copy
     * with the id appended at the end, so the list never gains a duplicate through this path.
     */
    private suspend fun addProfileId(id: String) {
        // Fetch the current list
        val currentList = userDataStore.getUserData().favoriteItemIds

        // If it already exists, do nothing
        if (currentList.contains(id)) return

        // Create a new list
        val updatedList = ArrayList<String>()
        updatedList.addAll(currentList)

        // Add the new item
        updatedList.add(id)

        // Save the new list back to the store
        userDataStore.setFavoriteItemIds(updatedList)
    }

    /**
     * Saves a copy that omits every occurrence of the id. The list is written back even when the
     * id was not present.
     */
    private suspend fun removeProfileId(id: String) {
        // Fetch the current list
        val currentList = userDataStore.getUserData().favoriteItemIds

        // Create a new list without the given id
        val updatedList = ArrayList<String>()

        for (item in currentList) {
            if (item != id) {
                updatedList.add(item)
            }
        }

        // Save the new list back to the store
        userDataStore.setFavoriteItemIds(updatedList)
    }

    // endregion

}
