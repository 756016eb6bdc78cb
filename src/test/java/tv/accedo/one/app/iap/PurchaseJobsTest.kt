/*
 * Runs the billing and restore view models end to end against the backend that AppHost serves and
 * GoogleBillingPlugin, driven by BillingTestHook, with a user logged in. setUp serves the host,
 * resets the hook, creates the plugin and logs in, in that order. The repositories and the billing
 * repository are built lazily and read the plugin through Provider, so they get the plugin
 * assigned in setUp. Each test drives a view model, pumps the main looper until it reaches a
 * terminal state, then checks the entitlement tags the server holds for the user.
 */
package tv.accedo.one.app.iap

import android.app.Activity
import android.app.Application
import android.os.Looper
import app.api.ApiResult
import app.di.AppModule
import app.user2.PurchaseStore
import com.android.billingclient.api.BillingTestHook
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.Repositories
import tv.accedo.one.app.iap.billing.BillingViewModel
import tv.accedo.one.app.iap.restore.RestorePurchaseViewModel
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.iap.google.GoogleBillingPlugin

/**
 * The purchase jobs over the billing stand-in and the stand-in backend: offers, an unpaid purchase, a
 * test-set purchase validated into the plan's entitlement, and restore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseJobsTest {
    private val host = AppHost()
    /**
     * Re-reads host.server on every access and throws a NullPointerException while it is null.
     */
    private val server get() = host.server!!
    private val app get() = host.app
    /**
     * Assigned in setUp. Each Provider lambda reads it when called, so a call before setUp throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var plugin: IapPlugin
    private val repos by lazy { Repositories(app, iapPlugin = Provider { plugin }) }
    /**
     * Shares the repos factory, auth, users, data store and handler with the view models, so a
     * validation it sends reaches the same backend and user.
     */
    private val billingRepository by lazy {
        AppModule.provideBillingRepository(
            app, AppModule.providePurchaseApi(repos.factory), Provider { plugin }, PurchaseStore(app), repos.auth,
            repos.users, repos.userDataStore, repos.handler,
        )
    }

    @Before
    fun setUp() {
        host.serve()
        // Resetting the hook in both setUp and tearDown keeps its state from carrying from one
        // test into another.
        BillingTestHook.reset()
        plugin = GoogleBillingPlugin.FACTORY.create(app)
        // Touching repos here builds Repositories for the first time, after plugin is set.
        repos.login()
    }

    @After
    fun tearDown() {
        BillingTestHook.reset()
        host.stop()
    }

    private fun viewModel() = BillingViewModel(
        app, repos.users, billingRepository, PurchaseStore(app), Provider { plugin }, repos.analytics, repos.userDataStore,
    )

    /**
     * Polls for up to 20 s. Each round idles the main looper so posted work runs, then sleeps 20
     * ms so background work can progress. The assertion message carries the last state seen if
     * none of the given states is reached.
     */
    private fun awaitState(model: BillingViewModel, vararg states: BillingViewModel.State) {
        val end = System.currentTimeMillis() + 20_000
        while (model.state.value !in states && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("state ${model.state.value}", model.state.value in states)
    }

    /**
     * Waits for either outcome, so a failed load ends the wait at once instead of timing out. It
     * then requires success and returns the first SubscriptionPackage, and first throws
     * NoSuchElementException if there is none.
     */
    private fun offers(model: BillingViewModel): IapPlugin.OnePackage {
        model.loadOffers(null)
        awaitState(model, BillingViewModel.State.OFFERS_LOADED, BillingViewModel.State.OFFERS_LOADING_FAILED)
        assertEquals(BillingViewModel.State.OFFERS_LOADED, model.state.value)
        return model.packageList.first { it is IapPlugin.SubscriptionPackage }
    }

    /**
     * A bare Activity set up through Robolectric, which is all the purchase calls take.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun `the catalogue's plan is shown and an unpaid purchase grants nothing`() {
        val model = viewModel()
        val plan = offers(model)
        assertEquals("premium_monthly", plan.skuDetails.sku)
        // No deliverNextPurchase comes before this, so the billing flow ends as a user cancel. The
        // wait accepts either terminal state, and the reason assertion shows which one happened.
        model.purchase(activity(), plan)
        awaitState(model, BillingViewModel.State.PURCHASING_FAILED, BillingViewModel.State.PURCHASING_SUCCESS)
        assertEquals(IapPlugin.IapException.Reason.PURCHASE_USER_CANCELED, model.errorReason?.reason)
        assertFalse("premium" in server.state.user("user@example.com")!!.entitlementTags)
    }

    @Test
    fun `a paid purchase is validated and grants the plan's entitlement`() {
        val model = viewModel()
        val plan = offers(model)
        // Must come before purchase so that the flow it starts receives this paid order.
        BillingTestHook.deliverNextPurchase("order-1")
        model.purchase(activity(), plan)
        awaitState(model, BillingViewModel.State.PURCHASING_FAILED, BillingViewModel.State.PURCHASING_SUCCESS)
        assertEquals(BillingViewModel.State.PURCHASING_SUCCESS, model.state.value)
        assertTrue("premium" in server.state.user("user@example.com")!!.entitlementTags)
        // getProfile suspends, hence runBlocking. The cast throws ClassCastException if the result
        // is not a Success.
        val profile = runBlocking { repos.users.getProfile() } as ApiResult.Success
        assertTrue("premium" in profile.data.entitlements.grantedEntitlementTags)
    }

    @Test
    fun `restore sends the store's purchases and grants their entitlement`() {
        val restore = RestorePurchaseViewModel(billingRepository, repos.users, Provider { plugin })
        restore.load()
        awaitRestore(restore)
        // Before any purchase exists, restore ends with nothing to send.
        assertEquals(RestorePurchaseViewModel.State.NO_PURCHASES_FOUND_ERROR, restore.state.value)

        // A purchase paid in the store but never validated, as after a crash.
        val model = viewModel()
        val plan = offers(model)
        BillingTestHook.deliverNextPurchase("order-2")
        // Calls the plugin directly with callbacks that do nothing, so no validation reaches the
        // backend and the store holds an unvalidated purchase.
        runBlocking {
            plugin.purchase(activity(), object : IapPlugin.PurchaseCallback {
                override fun onPurchaseSuccess(purchase: IapPlugin.OnePurchase, skuDetails: IapPlugin.SkuDetails) {}
                override fun onPurchaseError(exception: IapPlugin.IapException) {}
            }, plan, null, null)
        }
        // Runs the main-looper work the plugin posted before the server state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("premium" in server.state.user("user@example.com")!!.entitlementTags)
        restore.load()
        awaitRestore(restore)
        assertEquals(RestorePurchaseViewModel.State.SUCCESS, restore.state.value)
        assertTrue("premium" in server.state.user("user@example.com")!!.entitlementTags)
    }

    /**
     * Has no target states and no assertion. It idles at least once, keeps going only while the
     * state is LOADING, and stops after 20 s. Callers assert the state it leaves behind.
     */
    private fun awaitRestore(model: RestorePurchaseViewModel) {
        val end = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (model.state.value == RestorePurchaseViewModel.State.LOADING && System.currentTimeMillis() < end)
    }
}
