/*
 * Exercises page-level behaviour under Robolectric against a served backend: laying out a fetched
 * page with the app's view factory, sending actions through NavigationListener to the nav graph or
 * to started activities, resolving deeplinks into actions, and building error dialogs per network
 * error code. setUp serves, refreshes the config repository's data one step after another, builds
 * a NavigationListener.Factory from the repositories, and hosts a NavHostFragment with the bottom
 * nav graph in a bare AppCompatActivity. Each test asks listener() for a listener bound to that
 * activity, nav controller and requester, then reads the result from the back stack, Robolectric's
 * record of started activities or the fragment manager.
 */
package tv.accedo.one.app.page

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import app.activityresult.ActivityResultRequester
import app.api.ApiResult
import app.deeplink.DeeplinkResolver
import app.extensions.showResourceErrorDialog
import app.navigation.NavigationListener
import app.page.PageFragmentArgs
import dialogs.QrDialogFragment
import javax.inject.Provider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import tv.accedo.one.app.R
import tv.accedo.one.app.dialogs.OneDialogFragment
import tv.accedo.one.app.diagnostic.PlatformDetailsFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionEmail
import tv.accedo.one.core.model.OneActionNavigateExternalLink
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.dynamicui.components.page.OnePageView
import ui.slider.OneSliderView
import viewfactory.DefaultViewFactory

/**
 * The page jobs against the stand-in backend: a page laid out by the app's view factory, actions on
 * items through NavigationListener, deeplinks to their destinations, and the error dialog per kind.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PageJobsTest {
    private val host = AppHost()
    private val app get() = host.app
    /**
     * Lazy, so Repositories is built from host.app at first use, which comes in setUp after
     * host.serve.
     */
    private val repos by lazy { Repositories(app) }
    private val configRepository get() = repos.config
    /**
     * The lateinit fields are set in setUp; reading one before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listenerFactory: NavigationListener.Factory
    private lateinit var activity: AppCompatActivity
    private lateinit var navHost: NavHostFragment
    private lateinit var requester: ActivityResultRequester

    @Before
    fun setUp() = runBlocking {
        host.serve()
        // Inside runBlocking each refresh completes before the next starts, so every test begins
        // with served bootstrap, locales, translations, config and menu.
        configRepository.refreshBootstrapWithRetry()
        configRepository.refreshLocalesWithRetry()
        configRepository.refreshTranslationsWithRetry()
        configRepository.refreshConfigWithRetry()
        configRepository.refreshMenuWithRetry()
        // Provider { epg } reads repos.epg only when the factory calls get(), not when the factory
        // is built.
        listenerFactory = with(repos) { NavigationListener.Factory(analytics, auth, config, userDataStore, users, Provider { epg }) }
        // The tab's nav graph in an activity, started on a plain screen of the graph
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        activity = controller.get().apply { setTheme(R.style.AppTheme) }
        // The requester is made on the built activity after get() and before setup() creates and
        // starts it.
        requester = ActivityResultRequester(activity)
        controller.setup()
        navHost = NavHostFragment()
        // commitNow adds the host synchronously, so its navController is usable on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, navHost).commitNow()
        // Setting the graph navigates to its start destination, here moved to
        // diagnosticUiTestFragment.
        navHost.navController.graph = navHost.navController.navInflater.inflate(R.navigation.bottom_default_nav_graph)
            .apply { setStartDestination(R.id.diagnosticUiTestFragment) }
        // Runs the queued main-looper work, such as that first navigation, before any test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Each call builds a fresh listener from the current activity and nav controller.
     */
    private fun listener() = listenerFactory.create(activity, navHost.navController, requester)

    /**
     * Collects texts depth-first in child order; subclasses of TextView count too, and any other
     * leaf adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Job 4: the home page from the stand-in, laid out in the page view through the app's view factory. */
    @Test
    fun pageShowsItsComponents() = runBlocking {
        // The cast throws ClassCastException if the fetch failed, which fails the test.
        val page = (repos.dynamicUi.getPage("HOME", 3) as ApiResult.Success).data
        val pageView = OnePageView(activity)
        activity.setContentView(pageView)
        val viewFactory = DefaultViewFactory(configRepository, repos.content, repos.userDataStore, repos.analytics, Provider { null })
        pageView.setPage(page, viewFactory, listener())
        pageView.setBindingContext(GlobalBindingContext.current)
        // One rail (a slider) per container of the page's collection
        val views = (0 until pageView.childCount).map { pageView.getChildAt(it) }
        // Counts only the page view's direct children, with the list of views as the failure
        // message.
        assertEquals(views.toString(), 3, views.count { it is OneSliderView })
    }

    /** Navigating to a page by its alias opens the page destination with the configured page id. */
    @Test
    fun navigateOpensThePage() {
        listener().handleAction(OneActionNavigatePage.instance(pageAlias = "FAVORITES"), GlobalBindingContext.current)
        val entry = navHost.navController.currentBackStackEntry!!
        assertEquals(R.id.nav_page, entry.destination.id)
        assertEquals("FAVORITES", PageFragmentArgs.fromBundle(entry.arguments!!).pageId)
    }

    /** An e-mail action opens a chooser over a mail to the recipient, with subject and text. */
    @Test
    fun emailStartsAMailChooser() {
        listener().handleAction(OneActionEmail.instance("help@example.com", "Hello", "Text"), GlobalBindingContext.current)
        // The started activity is the chooser, and the mail intent is carried in its EXTRA_INTENT.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    private fun deeplink(uri: String): OneAction {
        var action: OneAction? = null
        val resolver = DeeplinkResolver(app, configRepository, repos.content, repos.userDataStore)
        // Robolectric's main dispatcher runs on the paused main looper, so the resolver only runs
        // when the looper is idled below.
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            resolver.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) { action = it }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // If the resolver has not called back by the time the looper is idle, action!! throws
        // NullPointerException.
        return action!!
    }

    /** Job 30: page and details deeplinks (as search suggestions give them) lead to pages that the stand-in serves, a details page with its item. */
    @Test
    fun pageAndDetailsDeeplinksOpenServedPages() = runBlocking {
        // Each URI is paired with the itemId expected in the page arguments, null for a plain page
        // link.
        val links = listOf("https://one.example.com/page/favorites" to null, "oneapp:/details/VIDEO/ITEM/video-2" to "video-2")
        // Every deeplink is resolved first, and the actions are then handled in order.
        for ((action, itemId) in links.map { (uri, itemId) -> deeplink(uri) to itemId }) {
            listener().handleAction(action, GlobalBindingContext.current)
            val entry = navHost.navController.currentBackStackEntry!!
            assertEquals(R.id.nav_page, entry.destination.id)
            val args = PageFragmentArgs.fromBundle(entry.arguments!!)
            assertEquals(itemId, args.itemId)
            // Fetches the destination's page id again; the id itself is the failure message.
            assertTrue(args.pageId, repos.dynamicUi.getPage(args.pageId, 3) is ApiResult.Success)
        }
    }

    /** Job 29: the diagnostic deeplink opens the platform details screen, which shows the device. */
    @Test
    fun diagnosticDeeplinkOpensItsScreen() {
        listener().handleAction(deeplink("https://one.example.com/diagnostic/about"), GlobalBindingContext.current)
        // Idling lets the new destination's fragment be created and show its view.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.diagnosticPlatformDetailsFragment, navHost.navController.currentDestination?.id)
        // single() throws unless exactly one PlatformDetailsFragment is present.
        val screen = navHost.childFragmentManager.fragments.single { it is PlatformDetailsFragment }
        assertTrue(texts(screen.requireView()).single().isNotEmpty())
    }

    private fun errorDialogFor(code: NetworkErrorCodes): OneDialogFragment {
        activity.showResourceErrorDialog(configRepository, ApiResult.Failure<Unit>(code))
        shadowOf(Looper.getMainLooper()).idle()
        // last() takes the newest dialog, because errorDialogPerKind calls this twice and the
        // first dialog may still be in the manager.
        return activity.supportFragmentManager.fragments.filterIsInstance<OneDialogFragment>().last()
    }

    /** A missing login offers login and back to browse; a geo block only a dismiss with its own icon. */
    @Test
    fun errorDialogPerKind() {
        // The checks read the dialog's arguments bundle, keyed actionPositive, actionNegative and
        // iconName.
        val login = errorDialogFor(NetworkErrorCodes.AUTHENTICATION_REQUIRED).requireArguments()
        assertEquals("login", login.getParcelable<OneDialogFragment.Action>("actionPositive")!!.type)
        assertTrue(login.getParcelable<OneDialogFragment.Action>("actionNegative") != null)
        val geo = errorDialogFor(NetworkErrorCodes.GEO_BLOCKED).requireArguments()
        assertEquals("geo_restriction", geo.getString("iconName"))
        assertEquals("dismiss", geo.getParcelable<OneDialogFragment.Action>("actionPositive")!!.type)
        // A null actionNegative means the geo dialog has no second button.
        assertEquals(null, geo.getParcelable<OneDialogFragment.Action>("actionNegative"))
    }
}
