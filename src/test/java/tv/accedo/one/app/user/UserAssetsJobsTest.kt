package tv.accedo.one.app.user

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.ViewGroup
import app.api.ApiResult
import app.user2.SettingsStore
import gridview.GridRow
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import testhost.AppHost
import testhost.Repositories
import testhost.clearStaleUiContextPost
import testhost.click
import testhost.findShown
import testhost.findText
import testhost.shownTexts
import testhost.ticked
import testhost.videoPlayer
import testhost.waitFor
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneActionAddToFavorites
import tv.accedo.one.core.model.OneActionRemoveFromFavorites
import viewfactory.ViewFactory

/**
 * The favourites deeplink given to the launcher opens the config's FAVORITES page, whose grid lists
 * the user's favourites: page by page as its end comes into view, each row filled up to its columns.
 * An item's favourite actions change the list on the server, as the buttons of its details page do.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UserAssetsJobsTest {
    private val host = AppHost()

    @Before
    fun setUp() = clearStaleUiContextPost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun theFavouritesDeeplinkListsTheUsersFavourites() {
        host.serve { it.replace("\"pageSize\": 20", "\"pageSize\": 2") }
        host.signIn()
        val users = Repositories(host.app, userDataStore = (host.app as OneApplication).dataStore).users
        for (id in listOf("video-4", "video-3", "video-2", "video-1")) {
            assertTrue(runBlocking { users.addFavorite(id, "movie") } is ApiResult.Success)
        }

        val activity = host.launch(Uri.parse("https://one.example.com/favorites"))
        val root = activity.window.decorView
        // the newest favourite comes first, and the last one is on the feed's second page
        waitFor(seen = { shownTexts(activity).toString() }) { findText(root, "Mountain Morning") }
        waitFor(seen = { shownTexts(activity).toString() }) { findText(root, "Far Away") }
        assertTrue(findText(root, "My list") != null)
        val grid = findShown(root) { it is GridRow }!!.parent as ViewGroup
        // a small phone's grid has three columns
        assertEquals(listOf(3, 1), (0 until grid.childCount).map { (grid.getChildAt(it) as GridRow).childCount })

        // an item's remove action takes it off the user's list on the server, and its add action puts it back
        val listener = activity as ViewFactory.ActionListener
        val favourites = { host.server!!.state.user("user@example.com")!!.favourites.keys.toList() }
        listener.handleAction(OneActionRemoveFromFavorites.instance("video-1", "movie"), GlobalBindingContext.current)
        waitFor(seen = { favourites().toString() }) { favourites().takeIf { "video-1" !in it } }
        listener.handleAction(OneActionAddToFavorites.instance("video-1", "movie"), GlobalBindingContext.current)
        waitFor(seen = { favourites().toString() }) { favourites().takeIf { "video-1" in it } }
        // the Favourites tab: back on an item's details page returns to the list
        click(findText(root, "Far Away")!!)
        waitFor { ticked { findText(root, "Play") } }
        activity.onBackPressed()
        waitFor { ticked { findText(root, "My list")?.takeIf { findText(root, "Play") == null } } }
    }

    /** Jobs 21, 15 and 5 from a screen: an item's details page (its deeplink) adds and removes the favourite, downloads and shares the item. */
    // the page view follows the user's changes while its window is shown, which Robolectric reports in its native graphics mode
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDetailsPageTogglesTheFavouriteAndDownloadsTheItem() {
        host.serve()
        host.signIn("premium@example.com")
        SettingsStore(host.app).settingsPrefs.edit().putBoolean("download_over_wifi_only", false).commit()
        val activity = host.launch(Uri.parse("oneapp:/details/VIDEO/ITEM/video-1"))
        val root = activity.window.decorView
        // the page's own texts: the item's title and description
        waitFor { ticked { findText(root, "A quiet sunrise over the hills.") } }
        // job 5: its Share starts the chooser over a plain-text send of the item's link
        click(waitFor { ticked { findText(root, "Share") } })
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("${host.server!!.hostUrl}/share/video-1", sent.getStringExtra(Intent.EXTRA_TEXT))
        val favourites = { host.server!!.state.user("premium@example.com")!!.favourites.keys }
        // each tap waits for the button that the change brings in its place
        fun tap(label: String, then: String) {
            click(waitFor(seen = { shownTexts(activity).toString() }) { ticked { findText(root, label) } })
            waitFor(seen = { shownTexts(activity).toString() }) { ticked { findText(root, then)?.takeIf { findText(root, label) == null } } }
        }
        tap("Add to my list", "Remove from my list")
        assertEquals(setOf("video-1"), favourites())
        tap("Remove from my list", "Add to my list")
        assertTrue(favourites().isEmpty())
        tap("Download", "Downloaded")

        // offline, with the stand-in stopped, Play plays the downloaded copy
        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)
        val none = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, none)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, none) }
        host.server!!.stop()
        click(findText(root, "Play")!!)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, waitFor { shadowOf(activity).nextStartedActivity }).setup()
        waitFor { ticked { videoPlayer(player.get())?.takeIf { it.currentPosition > 1000 } } }
        player.pause().stop().destroy()
    }
}
