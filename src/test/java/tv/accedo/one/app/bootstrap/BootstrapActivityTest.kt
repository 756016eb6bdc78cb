package tv.accedo.one.app.bootstrap

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationBarView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.click
import testhost.findText
import testhost.navHost
import testhost.overlappingTexts
import testhost.shownTexts
import testhost.waitFor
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
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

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
        // the splash fades out once the first page is ready (a delay and an animation on the main looper's clock)
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.findViewById<View>(R.id.splash).takeIf { !it.isShown }
        }

        // job 4: an item's PLAY action starts the player
        click(findText(activity.window.decorView, "Mountain Morning")!!)
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
    }

    /** Job 18: the Live tab opens the guide (EpgInitFragment, the config's programList) on a channel's programmes. */
    @Test
    fun theLiveTabShowsAChannelsProgrammes() {
        val activity = launch { it }
        click(waitFor { findText(activity.window.decorView, "Live") })
        // channel-1's schedule in the stand-in's catalogue
        val programmes = listOf("Morning News", "Talk of the Town", "Weather Watch", "Evening News")
        waitFor { shownTexts(activity).takeIf { texts -> texts.any { it in programmes } } }
        // the guide's day picker, start times and titles each at their own place
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(activity.window.decorView))
    }

    /** Job 30: a page deeplink given to the launcher opens that page. */
    @Test
    fun aDeeplinkOpensItsPage() {
        val activity = launch(Uri.parse("https://one.example.com/page/favorites")) { it }
        val entry = waitFor {
            navHost(activity)?.navController?.currentBackStackEntry?.takeIf { it.destination.id == R.id.nav_page && it.arguments != null }
        }
        // the deeplink names the page id in upper case (DeeplinkResolver)
        assertEquals("FAVORITES", PageFragmentArgs.fromBundle(entry.arguments!!).pageId)
    }

    /** The system reaches the launcher through the manifest: the app's links, the TV launcher; a link that no route takes opens in a browser. */
    @Test
    fun theSystemDeliversTheAppsLinksToTheLauncher() {
        val packages = host.app.packageManager
        for (uri in listOf("https://one.example.com/details/VIDEO/ITEM/video-1", "oneapp:/playback/item/video-1")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(uri, BootstrapActivity::class.java.name, packages.queryIntentActivities(view, 0).single().activityInfo.name)
        }
        val tv = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        assertEquals(BootstrapActivity::class.java.name, packages.queryIntentActivities(tv, 0).single().activityInfo.name)

        launch(Uri.parse("https://one.example.com/nowhere")) { it }
        val browser = waitFor { shadowOf(host.app).nextStartedActivity }
        assertEquals("https://one.example.com/nowhere", browser.dataString)
    }

    @Test
    fun maintenanceShowsItsDialog() {
        val activity = launch { it.replace("\"status\": \"ACTIVE\"", "\"status\": \"MAINTENANCE\"") }
        val dialog = waitFor { activity.supportFragmentManager.findFragmentByTag("TAG_EXIT_APP") as? DialogFragment }
        val texts = shownTexts(dialog.requireView())
        assertTrue(texts.toString(), texts.containsAll(listOf("Maintenance", "The service is down for maintenance.")))
    }

    private fun launch(deeplink: Uri? = null, editConfig: (String) -> String) = host.serve(editConfig).let { host.launch(deeplink) }
}
