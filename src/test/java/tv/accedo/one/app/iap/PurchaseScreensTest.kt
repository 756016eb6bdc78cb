package tv.accedo.one.app.iap

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.ScrollContentBinding
import com.android.billingclient.api.BillingTestHook
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.clearStaleUiContextPost
import testhost.click
import testhost.findShown
import testhost.findText
import testhost.idle
import testhost.navHost
import testhost.overlappingTexts
import testhost.shownTexts as texts
import testhost.waitFor
import tv.accedo.one.app.R
import tv.accedo.one.app.dialogs.OneDialogFragment
import tv.accedo.one.app.iap.restore.RestorePurchaseFragment
import tv.accedo.one.app.iap.billing.BillingViewModel
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.iap.google.GoogleBillingPlugin

/**
 * The purchase screens as the app joins them, in the launcher activity against the stand-in server
 * and the billing stand-in, for a signed-in user: the purchase deeplink opens the plan list, whose
 * purchase ends unpaid, a tag that no product grants shows the item unavailable, and the More
 * menu's restore validates a purchase the store holds.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PurchaseScreensTest {
    private val host = AppHost()
    private val server get() = host.server

    @Before
    fun setUp() = clearStaleUiContextPost()

    @After
    fun tearDown() {
        BillingTestHook.reset()
        host.stop()
    }

    /** Job 16: the purchase deeplink opens the catalogue's plan; tapping it runs the billing flow, which is not paid. */
    @Test
    fun thePurchaseDeeplinkListsThePlanAndAnUnpaidPurchaseGrantsNothing() {
        val activity = launch(Uri.parse("https://one.example.com/purchase?itemId=movie-1&entitlementTags=premium"))
        val screen = waitFor { navHost(activity)?.childFragmentManager?.fragments?.filterIsInstance<IAPFragment>()?.firstOrNull() }
        assertEquals(R.id.nav_iap, navHost(activity)!!.navController.currentDestination?.id)
        assertEquals("premium", screen.args.entitlementTags!!.single())
        val list = waitFor { screen.view?.let { ScrollContentBinding.bind(it).recyclerView }?.takeIf { it.isShown && it.childCount > 0 } }
        // the catalogue's products (products.json) as the store describes them: the monthly plan, then the one-time unlock
        assertEquals(2, list.adapter!!.itemCount)
        val plan = texts(list.getChildAt(0))
        assertTrue(plan.toString(), plan.containsAll(listOf("Premium: every film and series, billed monthly.", "per month", "Subscription")))
        val unlock = texts(list.getChildAt(1))
        assertTrue(unlock.toString(), unlock.containsAll(listOf("Ocean Deep", "\$2.99", "Purchase")))
        // the bar, titles, plan cards, description and button each at its own place
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(activity.window.decorView))

        val button = ScrollContentBinding.bind(screen.requireView()).actionButton
        assertTrue(button.isShown)
        // the selected plan's price is what its button buys it for
        assertEquals("\$4.99", button.text.toString())
        button.performClick()
        // the billing flow ends unpaid (cancelled), which closes the wait dialog without an error
        val model = ViewModelProvider(screen)[BillingViewModel::class.java]
        waitFor { model.state.value?.takeIf { it == BillingViewModel.State.PURCHASING_FAILED || it == BillingViewModel.State.PURCHASING_SUCCESS } }
        assertEquals(IapPlugin.IapException.Reason.PURCHASE_USER_CANCELED, model.errorReason?.reason)
        waitFor { Unit.takeIf { screen.childFragmentManager.findFragmentByTag("IAPDialogFragment")?.takeIf { it.isAdded } == null } }
        assertFalse("premium" in server!!.state.user("user@example.com")!!.entitlementTags)
        assertTrue(server!!.state.purchases.isEmpty())
        assertEquals(R.id.nav_iap, navHost(activity)!!.navController.currentDestination?.id)
    }

    /** Asked for tags that no product grants, the screen says the item is not available, with no plan to buy. */
    @Test
    fun aPurchaseForTagsNoProductGrantsShowsTheItemUnavailable() {
        val activity = launch(Uri.parse("https://one.example.com/purchase?itemId=movie-1&entitlementTags=sports"))
        val screen = waitFor { navHost(activity)?.childFragmentManager?.fragments?.filterIsInstance<IAPFragment>()?.firstOrNull() }
        val empty = waitFor { screen.view?.let { ScrollContentBinding.bind(it).emptyView }?.takeIf { it.isShown } }
        assertTrue(texts(empty).toString(), texts(empty).containsAll(listOf("Not available", "This item cannot be bought at the moment.")))
        val views = ScrollContentBinding.bind(screen.requireView())
        assertFalse(views.recyclerView.isShown || views.actionButton.isShown)
    }

    /** Job 17: the More menu's restore sends the store's purchase for validation and grants its entitlement. */
    @Test
    fun restoreFromTheMoreMenuGrantsTheStoresPurchase() {
        val activity = launch(null)
        val more = waitFor { findText(activity.window.decorView, "More") }
        // a purchase paid in the store but never validated, as after a crash
        BillingTestHook.deliverNextPurchase("order-restore")
        val store = GoogleBillingPlugin.FACTORY.create(host.app)
        runBlocking {
            val plan = store.getSkuDetails(listOf("premium_monthly")).single()
            store.purchase(activity, object : IapPlugin.PurchaseCallback {
                override fun onPurchaseSuccess(purchase: IapPlugin.OnePurchase, skuDetails: IapPlugin.SkuDetails) {}
                override fun onPurchaseError(exception: IapPlugin.IapException) {}
            }, IapPlugin.OneTimePurchasePackage(plan, IapPlugin.OnePackage.Type.SUBSCRIPTION), null, null)
        }
        idle(200)
        assertFalse("premium" in server!!.state.user("user@example.com")!!.entitlementTags)

        click(more)
        click(waitFor { findText(activity.window.decorView, "Account") })
        // the user scrolls the account items down to the restore item
        click(waitFor(seen = { texts(activity.window.decorView).toString() }) {
            findText(activity.window.decorView, "Restore purchases")
                ?: null.also { findShown(activity.window.decorView) { it is RecyclerView }?.scrollBy(0, 200) }
        })
        waitFor { activity.supportFragmentManager.fragments.filterIsInstance<RestorePurchaseFragment>().firstOrNull() }
        val dialog = waitFor { activity.supportFragmentManager.fragments.filterIsInstance<OneDialogFragment>().firstOrNull { it.isResumed } }
        val shown = texts(dialog.requireDialog().window!!.decorView)
        assertTrue(shown.toString(), "Purchases restored" in shown)
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(dialog.requireDialog().window!!.decorView))
        assertTrue("premium" in server!!.state.user("user@example.com")!!.entitlementTags)
        assertEquals("premium_monthly", server!!.state.purchases["token-order-restore"]?.productId)
    }

    /** Job 17: a paid purchase whose validation keeps failing stays pending, and the background service it hands it to validates it later. */
    @Test
    fun aPurchaseWhoseValidationFailsIsValidatedInTheBackground() {
        val activity = launch(Uri.parse("https://one.example.com/purchase?itemId=movie-1&entitlementTags=premium"))
        val screen = waitFor { navHost(activity)?.childFragmentManager?.fragments?.filterIsInstance<IAPFragment>()?.firstOrNull() }
        waitFor { screen.view?.let { ScrollContentBinding.bind(it).recyclerView }?.takeIf { it.isShown && it.childCount > 0 } }
        // the backend fails the screen's five validations of the paid purchase
        server!!.state.failNext("validate", 500, times = 5)
        BillingTestHook.deliverNextPurchase("order-late")
        ScrollContentBinding.bind(screen.requireView()).actionButton.performClick()
        val model = ViewModelProvider(screen)[BillingViewModel::class.java]
        waitFor { model.state.value?.takeIf { it == BillingViewModel.State.PURCHASING_FAILED || it == BillingViewModel.State.PURCHASING_SUCCESS } }
        assertEquals(IapPlugin.IapException.Reason.PURCHASE_VALIDATION_SERVER_FAILURE, model.errorReason?.reason)
        assertFalse("premium" in server!!.state.user("user@example.com")!!.entitlementTags)
        // the error dialog says so in words
        val dialog = waitFor { (screen.childFragmentManager.findFragmentByTag("IAPDialogFragment") as? IAPPurchaseDialogFragment)?.takeIf { it.state == IAPPurchaseDialogFragment.State.ERROR && it.isResumed } }
        val said = texts(dialog.requireDialog().window!!.decorView)
        assertTrue(said.toString(), said.containsAll(listOf("Purchase not confirmed", "The purchase could not be confirmed. We will try again later.")))

        // the system runs the service the screen started with a backoff
        val start = waitFor { shadowOf(host.app).nextStartedService?.takeIf { it.getLongExtra(IAPValidationService.EXTRA_BACKOFF, 0) > 0 } }
        Robolectric.buildService(IAPValidationService::class.java, start).create().startCommand(0, 1)
        waitFor(40) { server!!.state.user("user@example.com")!!.entitlementTags.takeIf { "premium" in it } }
        assertEquals("premium_monthly", server!!.state.purchases["token-order-late"]?.productId)
    }

    /** Serves the stand-in's data, signs the user in through the app's own store, and launches the manifest's launcher. */
    private fun launch(deeplink: Uri?): androidx.fragment.app.FragmentActivity {
        host.serve()
        BillingTestHook.reset()
        host.signIn()
        return host.launch(deeplink)
    }
}
