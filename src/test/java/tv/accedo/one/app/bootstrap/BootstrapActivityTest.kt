package tv.accedo.one.app.bootstrap

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import tv.accedo.one.app.customview.SplashView
import android.net.Uri
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationBarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import testhost.onScreen
import testhost.overlappingTexts
import testhost.shownTexts
import testhost.ticked
import testhost.waitFor
import tv.accedo.one.app.R
import app.page.PageFragmentArgs
import tv.accedo.one.app.page.PageFragment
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
        // the bar's labels read on its background
        val bar = activity.findViewById<NavigationBarView>(R.id.navigation_view)
        val label = bar.itemTextColor!!.getColorForState(intArrayOf(android.R.attr.state_enabled), 0)
        assertTrue(ColorUtils.calculateContrast(label, (bar.background as ColorDrawable).color) > 2)
        // each tab shows the icon that menu.json names
        assertEquals(titles, titles.filterIndexed { i, _ -> tabs.getItem(i).icon != null })
        // the rails one under another, several items each (catalog.json)
        waitFor(60) { shownTexts(activity).takeIf { it.containsAll(listOf("Mountain Morning", "City Lights", "The Garden", "Channel One", "Channel Two")) } }
        // the splash fades out once the first page is ready (a delay and an animation on the main looper's clock)
        waitFor { ticked { activity.findViewById<View>(R.id.splash).takeIf { !it.isShown } } }
        val root = activity.window.decorView
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(root))

        // tapping the selected Home tab again leaves the tab on its first page
        click(findText(bar, "Home")!!)
        // job 4: an item opens its details page, whose Play starts the player
        click(findText(root, "Mountain Morning")!!)
        click(waitFor { ticked { findText(root, "Play") } })
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        // back on the details page returns to the home page of the same tab
        activity.onBackPressed()
        waitFor { ticked { findText(root, "City Lights")?.takeIf { findText(root, "Play") == null } } }
        assertFalse(activity.isFinishing)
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
        // back on the guide's first screen returns to Home, as on the other tabs' first pages
        activity.onBackPressed()
        waitFor { ticked { findText(activity.window.decorView, "City Lights")?.takeIf { shownTexts(activity).none { it in programmes } } } }
        assertFalse(activity.isFinishing)
    }

    /** Job 18 on the phone: the programme on air opens its info, with its length and description, and its Play starts the channel. */
    @Test
    fun theProgrammeOnAirShowsItsInfoAndPlays() {
        val activity = launch { it }
        click(waitFor { findText(activity.window.decorView, "Live") })
        val programs = waitFor { ticked { activity.findViewById<RecyclerView>(R.id.ui_programs)?.takeIf { it.childCount > 0 } } }
        val live = (0 until programs.childCount).map { programs.getChildAt(it) }.first { findText(it, "Live") != null }
        val title = live.findViewById<TextView>(R.id.title_view).text
        click(live)
        waitFor { ticked { activity.findViewById<ImageView>(R.id.image_view_button_panel)?.drawable } }
        // its length in the config's format (Channel One's slots are 30 minutes) and its description
        assertEquals(listOf("0h 30m", "$title on Channel One"), listOf(R.id.detail_view, R.id.subtitle_view_button_panel).map { activity.findViewById<TextView>(it).text.toString() })
        // Play at the height it measures on its own, with its label, in full view once the info scrolls to it
        val play = activity.findViewById<Button>(R.id.action_button_button_panel)
        play.measure(View.MeasureSpec.makeMeasureSpec(play.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(play.measuredHeight, play.height)
        assertEquals("Play", play.text.toString())
        play.requestRectangleOnScreen(Rect(0, 0, play.width, play.height), true)
        assertTrue(ticked { onScreen(play) })
        click(play)
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        assertTrue(started.getParcelableExtra<VideoPlayerActivity.PlaybackExtras>("extra_playback")!!.videoId.startsWith("channel-1~"))
        // back on the guide, which loads its channel picker again, the picker keeps one gap between its items
        activity.onBackPressed()
        val picker = waitFor { ticked { activity.findViewById<RecyclerView>(R.id.recycler_view_epg_screen)?.takeIf { it.isShown && it.childCount > 0 } } }
        assertEquals(1, picker.itemDecorationCount)
    }

    /** The splash shown again while its fade waits to start stays shown: the fade is taken back. */
    @Test
    fun theSplashShownAgainStaysShown() {
        // the app, made as AppHost makes it, before an activity of its own
        val activity = host.app.let { Robolectric.buildActivity(Activity::class.java).setup().get() }
        val splash = SplashView(activity, null).also { activity.setContentView(it) }
        splash.hide()
        splash.showLoading()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isShowing())
    }

    /** Job 30: a page deeplink given to the launcher opens that page (the deeplink names its id in upper case). */
    @Test
    fun aDeeplinkOpensItsPage() {
        val activity = launch(Uri.parse("https://one.example.com/page/favorites")) { it }
        val page = waitFor {
            (navHost(activity)?.childFragmentManager?.primaryNavigationFragment as? PageFragment)
                ?.takeIf { PageFragmentArgs.fromBundle(it.requireArguments()).pageId == "FAVORITES" }
        }
        waitFor { ticked { page.pageStatus.value?.takeIf { it != PageFragment.Companion.PageStatus.LOADING } } }
        assertEquals(PageFragment.Companion.PageStatus.READY, page.pageStatus.value)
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
