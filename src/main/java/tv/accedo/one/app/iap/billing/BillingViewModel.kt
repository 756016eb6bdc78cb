/*
 * Drives the store purchase screen through one State LiveData. loadOffers and purchase each set a
 * starting state, then run their work inside withCheckedEntitlements, which retries a profile
 * entitlement check before the block runs. fetchOffers turns the backend package definition into
 * store SKUs, asks the store for their details and keeps only the offers the store knows, in
 * packageList. Errors end in errorReason plus a failed state. findPackageToReplace and
 * getPurchaseOperation compare a chosen subscription with owned ones found in packageList, so they
 * rely on loadOffers having filled both lists first.
 */
package tv.accedo.one.app.iap.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.binding.BindingContexts
import app.logging.Logger
import app.user2.PurchaseStore
import app.user2.UserDataStore
import app.user3.BillingRepository
import app.user3.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OneTimePurchase
import tv.accedo.one.core.model.ProfileComponent
import tv.accedo.one.core.model.Subscription
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.plugins.interfaces.IapPlugin.IapException

/**
 * Loads the offers of the store plugin in use and buys one of them. Both steps first re-check the
 * user's profile entitlements (five attempts); a paid purchase is then validated with the backend.
 */
@HiltViewModel
class BillingViewModel @Inject constructor(
    application: Application,
    val userRepository: UserRepository,
    val billingRepository: BillingRepository,
    val billingDataStore: PurchaseStore,
    private val iapPluginProvider: Provider<IapPlugin>,
    val analytics: OneAnalytics,
    private val userDataStore: UserDataStore,
) : AndroidViewModel(application), IapPlugin.PurchaseCallback {

    /**
     * Both flows share this one state: the OFFERS_ values belong to loadOffers and the PURCHASING
     * ones to purchase. toException reads it to pick its error reason.
     */
    enum class State {
        OFFERS_LOADING,
        OFFERS_LOADED,
        OFFERS_LOADING_FAILED,
        PURCHASING,
        PURCHASING_SUCCESS,
        PURCHASING_FAILED,
    }

    /**
     * Set with value on the main thread; onPurchaseError uses postValue instead, so it can be
     * called off the main thread.
     */
    val _state = MutableLiveData<State>()
    val state: LiveData<State> get() = _state

    /**
     * Filled only when offers load: subscription packages first, then one-time purchases, each in
     * the order of the backend definition.
     */
    var packageList: List<IapPlugin.OnePackage> = emptyList()
        private set
    /**
     * Holds the last error of either flow; starting a new flow does not clear it, only
     * setErrorReason does.
     */
    var errorReason: IapException? = null
        private set
    /**
     * Read from the stored user data at the start of fetchOffers, before products are requested;
     * findPackageToReplace matches against it.
     */
    var userOwnedSubscriptions: List<Subscription> = emptyList()
        private set
    /**
     * asLiveData collects the auth state flow only while this LiveData has active observers.
     */
    val authStateLiveData: LiveData<AuthState> = userDataStore.authStateFlow.asLiveData()
    var retryCounter = 0

    /**
     * Read from the store on each access, not cached.
     */
    val userId: String get() = userDataStore.getUserData().userId
    /**
     * JvmName keeps this getter from clashing on the JVM with the getApplication() inherited from
     * AndroidViewModel.
     */
    @get:JvmName("application")
    val application: Application get() = getApplication()

    /**
     * Resolved through the provider on each access. A null gives an IapException with the
     * offers-loading reason wherever it is read; inside purchase the throw is caught and passed to
     * onPurchaseError.
     */
    val iapPlugin: IapPlugin
        get() = iapPluginProvider.get() ?: throw IapException(
            IapException.Reason.OFFERS_LOADING_IAP_PLUGIN_UNAVAILABLE, "IAP plugin unavailable."
        )

    fun setErrorReason(exception: IapException?) {
        errorReason = exception
    }

    /**
     * The reason depends on the current state: PURCHASING gives the purchase reason, and any other
     * state, null included, gives the offers one. For example, status 403 with message "x" gives
     * "Profile entitlements unavailable (403): x".
     */
    fun toException(errors: ProfileComponent.Metadata.Errors.EntitlementsError): IapException =
        IapException(
            if (state.value == State.PURCHASING) IapException.Reason.PURCHASE_PROFILE_ENTITLEMENTS_UNAVAILABLE
            else IapException.Reason.OFFERS_LOADING_PROFILE_ENTITLEMENTS_UNAVAILABLE,
            "Profile entitlements unavailable (${errors.status}): ${errors.message}",
        )

    /** Runs block once the profile entitlements are confirmed; EntitlementFailure handles the rest. */
    private fun withCheckedEntitlements(block: suspend CoroutineScope.() -> Unit) {
        // The check runs in a cold flow so that retry can run it again. retry(4) allows up to four
        // re-runs after the first try, five attempts in all, and each only happens if RetryDelay's
        // predicate returns true for the thrown error. An error left after that goes to
        // EntitlementFailure; emitted profiles go to ProfileCollector together with block and this
        // launch scope.
        viewModelScope.launch {
            flow<ProfileComponent> { EntitlementCheck(this@BillingViewModel)(this) }
                .retry(4) { RetryDelay()(it) }
                .catch { EntitlementFailure(this@BillingViewModel)(this, it) }
                .collect(ProfileCollector(block, this))
        }
    }

    /**
     * The state is set before the check starts, so observers see OFFERS_LOADING at once; value
     * requires the main thread.
     */
    fun loadOffers(entitlementTags: List<String>?) {
        _state.value = State.OFFERS_LOADING
        withCheckedEntitlements { fetchOffers(entitlementTags) }
    }

    /**
     * Declared on CoroutineScope so that SkuDetailsFetcher can be invoked with the calling scope.
     */
    private suspend fun CoroutineScope.fetchOffers(entitlementTags: List<String>?) {
        // Reads the provider directly rather than through iapPlugin, so a missing plugin ends in
        // OFFERS_LOADING_FAILED instead of a thrown exception.
        val plugin = iapPluginProvider.get()
        if (plugin == null) {
            failOffers(IapException(IapException.Reason.OFFERS_LOADING_IAP_PLUGIN_UNAVAILABLE, "IAP plugin unavailable."))
            return
        }
        userOwnedSubscriptions = userDataStore.getUserData().entitlements.subscriptions
        // plugin.key selects which store's products the backend returns.
        when (val result = billingRepository.getProducts(plugin.key, entitlementTags)) {
            is ApiResult.Failure -> failOffers(
                IapException(IapException.Reason.UNKNOWN, "Failed to load products (${result.errorCode}).")
            )
            is ApiResult.Success -> {
                val definition = result.data.packageDefinition
                // Only the key "amazon" picks Amazon SKUs; any other key reads the Google product
                // identifiers.
                val amazon = plugin.key == "amazon"
                // A plan is offered only when its group, its tier and the plan itself are all
                // purchasable. Each SKU is paired with its tier so the package can be built later.
                val tiers = definition.subscriptionGroups.filter { it.purchasable }
                    .flatMap { group -> group.tiers.filter { it.purchasable } }
                // Blank SKUs are dropped, for example a plan with no Amazon term SKU on the
                // "amazon" plugin.
                val plans = tiers.flatMap { tier ->
                    tier.plans.filter { it.purchasable }
                        .map { (if (amazon) it.amazon.termSku else it.google.productIdentifier) to tier }
                }.filter { it.first.isNotBlank() }
                // One-time purchases are not filtered on a purchasable flag here; only a blank SKU
                // removes them.
                val oneTimes = definition.oneTimePurchases
                    .map { (if (amazon) it.amazon.productSku else it.google.productIdentifier) to it }
                    .filter { it.first.isNotBlank() }
                // Makes one store request for all SKUs, subscriptions first. An IapException ends
                // loading in OFFERS_LOADING_FAILED and leaves packageList as it was.
                val skuDetails = try {
                    SkuDetailsFetcher(this@BillingViewModel, ArrayList(plans.map { it.first } + oneTimes.map { it.first }))(this)
                } catch (e: IapException) {
                    failOffers(e)
                    return
                }
                // Only SKUs the store returned details for become packages. A missing one is
                // skipped, so packageList can be shorter than the definition, or even empty, while
                // the state still becomes OFFERS_LOADED.
                packageList = plans.mapNotNull { (sku, tier) ->
                    skuDetails.find { it.sku == sku }?.let { IapPlugin.SubscriptionPackage(it, tier) }
                } + oneTimes.mapNotNull { (sku, purchase) ->
                    skuDetails.find { it.sku == sku }?.let {
                        // TYPE_CONSUMABLE maps to CONSUMABLE; every other type becomes
                        // ENTITLEMENT.
                        IapPlugin.OneTimePurchasePackage(
                            it,
                            if (purchase.type == OneTimePurchase.TYPE_CONSUMABLE) IapPlugin.OnePackage.Type.CONSUMABLE
                            else IapPlugin.OnePackage.Type.ENTITLEMENT
                        )
                    }
                }
                _state.value = State.OFFERS_LOADED
            }
        }
    }

    /**
     * Sets errorReason before the failed state, so observers reacting to OFFERS_LOADING_FAILED
     * already find the reason.
     */
    private fun failOffers(exception: IapException) {
        Logger.error(exception)
        setErrorReason(exception)
        _state.value = State.OFFERS_LOADING_FAILED
    }

    /**
     * Sets PURCHASING first, so toException picks purchase reasons during the check. An
     * IapException thrown while launching goes straight to onPurchaseError.
     */
    fun purchase(activity: Activity, onePackage: IapPlugin.OnePackage) {
        _state.value = State.PURCHASING
        withCheckedEntitlements {
            try {
                PurchaseLauncher(this@BillingViewModel, onePackage, iapPlugin, activity)(this)
            } catch (e: IapException) {
                onPurchaseError(e)
            }
        }
    }

    /** The owned subscription of the plugin's store that buying onePackage would replace. */
    fun findPackageToReplace(onePackage: IapPlugin.OnePackage): IapPlugin.OnePackage? {
        // One-time packages never replace anything. Owned subscriptions are mapped to product ids,
        // dropping those without one, and the first other subscription package in packageList with
        // an owned SKU wins. For example, owning "a" and buying "b" returns the package for "a";
        // buying "a" itself returns null.
        if (onePackage !is IapPlugin.SubscriptionPackage) return null
        val ownedSkus = userOwnedSubscriptions.mapNotNull { with(Subscription) { it.getProductId(getApplication()) } }
        return packageList.firstOrNull {
            it is IapPlugin.SubscriptionPackage && it.skuDetails.sku != onePackage.skuDetails.sku &&
                it.skuDetails.sku in ownedSkus
        }
    }

    /** UPGRADE to a dearer plan, DOWNGRADE otherwise; null when nothing is replaced. */
    fun getPurchaseOperation(onePackage: IapPlugin.OnePackage): IapPlugin.PurchaseOperation? {
        val replaced = findPackageToReplace(onePackage) ?: return null
        // Compares price micros: a strictly higher price is UPGRADE, and an equal or lower one is
        // DOWNGRADE. For example, 9990000 against 4990000 gives UPGRADE.
        return if (onePackage.skuDetails.getPriceAmountMicros() > replaced.skuDetails.getPriceAmountMicros()) {
            IapPlugin.PurchaseOperation.UPGRADE
        } else {
            IapPlugin.PurchaseOperation.DOWNGRADE
        }
    }

    override fun onPurchaseSuccess(purchase: IapPlugin.OnePurchase, skuDetails: IapPlugin.SkuDetails) {
        // Launched in viewModelScope, so the handling is cancelled if the view model is cleared.
        viewModelScope.launch { PurchaseSuccessHandler(purchase, this@BillingViewModel, skuDetails)(this) }
    }

    override fun onPurchaseError(exception: IapException) {
        Logger.warn("Purchase failed: ${exception.reason} ${exception.message}")
        setErrorReason(exception)
        _state.postValue(State.PURCHASING_FAILED)
    }

    /**
     * Sends one "purchase" event carrying a "purchase" dictionary. It uses the analytics passed
     * in, not the injected field.
     */
    fun track(analytics: OneAnalytics, purchase: IapPlugin.OnePurchase, skuDetails: IapPlugin.SkuDetails) {
        analytics.track(
            "purchase",
            GlobalBindingContext.withElement(
                BindingContexts.createDictionary(
                    "purchase",
                    mapOf(
                        "orderId" to purchase.orderId,
                        "sku" to skuDetails.sku,
                        "title" to skuDetails.title,
                        "price" to skuDetails.priceLabel,
                        "currency" to skuDetails.priceCurrencyCode,
                    )
                )
            )
        )
    }
}
