package tv.accedo.one.app.bootstrap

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
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationBarView
import java.io.File
import java.nio.file.Files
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
import tv.accedo.one.app.R
import app.page.PageFragmentArgs
import tv.accedo.one.app.playback.VideoPlayerActivity

/**
 * The launcher activity against the stand-in server: the start ends on the menu's tabs, and a
 * start-up gate shows its dialog. The activity is found through the manifest, as the start command
 * finds it.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BootstrapActivityTest {
    // the Application reads the device id in onCreate, so it is set before the app is made
    private val app: Application by lazy {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        RuntimeEnvironment.getApplication()
    }
    private var server: StubServer? = null

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("app.api.baseUrl")
    }

    /** Jobs 1-4: the start ends on the menu's tabs, with the home page's rails filled from the catalogue. */
    @Test
    fun theStartEndsOnTheHomePageUnderTheMenuTabs() {
        val activity = launch { it }
        val tabs = waitFor { (activity.findViewById<View>(R.id.navigation_view) as? NavigationBarView)?.menu?.takeIf { it.size() > 0 } }
        val titles = (0 until tabs.size()).map { tabs.getItem(it).title.toString() }
        // menu.json's mobile menu; Favourites is only for a logged-in user
        assertTrue(titles.toString(), titles.containsAll(listOf("Home", "Search", "More")) && "Favourites" !in titles)
        assertTrue(activity.findViewById<View>(R.id.navigation_view).isShown)
        // the first item of the Movies and Series rails (catalog.json)
        waitFor { shownTexts(activity).takeIf { it.containsAll(listOf("Mountain Morning", "The Garden")) } }
        assertFalse(activity.findViewById<View>(R.id.splash).isShown)

        // job 4: an item's PLAY action starts the player
        val item = findShown(activity.window.decorView) { it is TextView && it.text == "Mountain Morning" }!!
        generateSequence(item) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
    }

    /** Job 18: the Live tab opens the guide (EpgInitFragment, the config's programList) on a channel's programmes. */
    @Test
    fun theLiveTabShowsAChannelsProgrammes() {
        val activity = launch { it }
        val live = waitFor { findShown(activity.window.decorView) { it is TextView && it.text == "Live" } }
        generateSequence(live) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // channel-1's schedule in the stand-in's catalogue
        val programmes = listOf("Morning News", "Talk of the Town", "Weather Watch", "Evening News")
        waitFor { shownTexts(activity).takeIf { texts -> texts.any { it in programmes } } }
    }

    /** Job 30: a page deeplink given to the launcher opens that page. */
    @Test
    fun aDeeplinkOpensItsPage() {
        val activity = launch(Uri.parse("https://one.example.com/page/favorites")) { it } as FragmentActivity
        val entry = waitFor {
            activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().firstOrNull { it.isVisible }
                ?.navController?.currentBackStackEntry?.takeIf { it.destination.id == R.id.nav_page && it.arguments != null }
        }
        // the deeplink names the page id in upper case (DeeplinkResolver)
        assertEquals("FAVORITES", PageFragmentArgs.fromBundle(entry.arguments!!).pageId)
    }

    @Test
    fun maintenanceShowsItsDialog() {
        val activity = launch { it.replace("\"status\": \"ACTIVE\"", "\"status\": \"MAINTENANCE\"") } as FragmentActivity
        val dialog = waitFor { activity.supportFragmentManager.findFragmentByTag("TAG_EXIT_APP") as? DialogFragment }
        val texts = mutableListOf<String>()
        collectTexts(dialog.requireView(), texts)
        assertTrue(texts.toString(), texts.containsAll(listOf("Maintenance", "The service is down for maintenance.")))
    }

    /** Serves the stand-in's data with config.json edited, and launches the manifest's launcher. */
    private fun launch(deeplink: Uri? = null, editConfig: (String) -> String): Activity {
        val component = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
        val activityClass = component?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            val text = StubData().text("$name.json").let { if (name == "config") editConfig(it) else it }
            File(dir, "$name.json").writeText(text)
        }
        server?.stop()
        val server = StubServer(0, StubData(dir)).start().also { server = it }
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        DeviceSetup.prepare(app)
        val intent = Intent(Intent.ACTION_MAIN).setComponent(component).addCategory(Intent.CATEGORY_LAUNCHER)
        deeplink?.let { intent.setAction(Intent.ACTION_VIEW).data = it }
        return Robolectric.buildActivity(activityClass!!.asSubclass(Activity::class.java), intent).setup().get()
    }

    /** Runs the main looper (the start's calls run on real threads) until [probe] gives a value. */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return probe() ?: throw AssertionError("not seen within 20 s")
    }

    private fun shownTexts(activity: Activity): List<String> = mutableListOf<String>().also { collectTexts(activity.window.decorView, it, shownOnly = true) }

    /** The first shown view (depth first) that [match] accepts. */
    private fun findShown(view: View, match: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findShown(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun collectTexts(view: View, into: MutableList<String>, shownOnly: Boolean = false) {
        if (shownOnly && !view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into, shownOnly)
    }
}
