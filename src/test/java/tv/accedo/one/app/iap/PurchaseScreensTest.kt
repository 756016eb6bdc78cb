package tv.accedo.one.app.iap

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.ui.binding.ScrollContentBinding
import app.user3.AuthRepository
import app.user3.UserRepository
import com.android.billingclient.api.BillingTestHook
import dialogs.ActionDialogFragment
import java.io.File
import java.nio.file.Files
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubData
import stub.server.StubServer
import testhost.DeviceSetup
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.R
import tv.accedo.one.app.iap.billing.BillingViewModel
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.iap.google.GoogleBillingPlugin

/**
 * The purchase screens as the app joins them, in the launcher activity against the stand-in server
 * and the billing stand-in, for a signed-in user: the purchase deeplink opens the plan list, whose
 * purchase ends unpaid, and a tag that no product grants shows the item unavailable.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PurchaseScreensTest {
    // the Application reads the device id in onCreate, so it is set before the app is made
    private val app: Application by lazy {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        RuntimeEnvironment.getApplication()
    }
    private var server: StubServer? = null

    @After
    fun tearDown() {
        BillingTestHook.reset()
        server?.stop()
        System.clearProperty("app.api.baseUrl")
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
        assertTrue(plan.toString(), plan.containsAll(listOf("iap.subscription.price.month", "iap.productType.subscription")))
        val unlock = texts(list.getChildAt(1))
        assertTrue(unlock.toString(), unlock.containsAll(listOf("ocean_deep", "iap.productType.entitlement")))

        val button = ScrollContentBinding.bind(screen.requireView()).actionButton
        assertTrue(button.isShown)
        button.performClick()
        // the billing flow ends unpaid (cancelled), which closes the wait dialog without an error
        val model = ViewModelProvider(screen)[BillingViewModel::class.java]
        waitFor { model.state.value?.takeIf { it == BillingViewModel.State.PURCHASING_FAILED || it == BillingViewModel.State.PURCHASING_SUCCESS } }
        assertEquals(IapPlugin.IapException.Reason.PURCHASE_USER_CANCELED, model.errorReason?.reason)
        idle(500)
        assertEquals(null, screen.childFragmentManager.findFragmentByTag("IAPDialogFragment")?.takeIf { it.isAdded })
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
        assertTrue(texts(empty).toString(), texts(empty).containsAll(listOf("iap.unavailableItem.title", "iap.unavailableItem.message")))
        val views = ScrollContentBinding.bind(screen.requireView())
        assertFalse(views.recyclerView.isShown || views.actionButton.isShown)
    }

    /** Serves the stand-in's data, signs the user in through the app's own store, and launches the manifest's launcher. */
    private fun launch(deeplink: Uri? = null): FragmentActivity {
        val component = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
        val activityClass = component?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            File(dir, "$name.json").writeText(StubData().text("$name.json"))
        }
        val server = StubServer(0, StubData(dir)).start().also { server = it }
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        DeviceSetup.prepare(app)
        BillingTestHook.reset()
        signIn()
        val intent = Intent(Intent.ACTION_MAIN).setComponent(component).addCategory(Intent.CATEGORY_LAUNCHER)
        deeplink?.let { intent.setAction(Intent.ACTION_VIEW).data = it }
        return Robolectric.buildActivity(activityClass!!.asSubclass(Activity::class.java), intent).setup().get() as FragmentActivity
    }

    /** Signs user@example.com in at the stand-in, keeping the session in the app's own user store. */
    private fun signIn() {
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        val store = (app as OneApplication).dataStore
        lateinit var auth: AuthRepository
        lateinit var users: UserRepository
        val handler = NetworkResponseHandler(app, Provider { users }, Provider { auth })
        auth = AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), store, Provider { users }, handler, Provider { System.currentTimeMillis() })
        users = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), store, auth, handler, Provider { null })
        runBlocking { auth.login(mapOf("email" to JsonPrimitive("user@example.com"), "password" to JsonPrimitive("password"))) }
        ServiceFactory.resolvedBaseUrls.clear()
    }

    private fun navHost(activity: FragmentActivity): NavHostFragment? =
        activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().firstOrNull { it.isVisible }

    /** Runs the main looper (the calls run on real threads) until [probe] gives a value. */
    private fun <T : Any> waitFor(seen: () -> String = { "" }, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return probe() ?: throw AssertionError("not seen within 20 s ${seen()}")
    }

    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Clicks the view the way a tap reaches it: on the view or its nearest clickable parent. */
    private fun click(view: View) {
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findShown(view: View, match: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findShown(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
