/*
 * Builds the Brightcove download manager over repositories from AppHost and checks the downloads
 * screen against it. The first test downloads an item through OneDownloadButtonView and feeds the
 * manager's download list into DownloadsFragment through DownloadsListConsumer. It then binds the
 * row in DownloadsItemViewHolder to check its layout, deletes the download and expects the empty
 * page. The second test feeds hand-built downloads to check grouping by show, the season-ordered
 * show list, flat search results and the empty state. idleUntil advances the main looper while the
 * coroutine work finishes.
 */
package tv.accedo.one.app.downloads

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.navigation.NavHostController
import app.downloads.items.DownloadsItemViewHolder
import app.api.ApiResult
import downloads.args.DownloadsFragmentArgs
import javax.inject.Provider
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import androidx.appcompat.app.AppCompatActivity
import components.OneDownloadButtonView
import kotlinx.coroutines.Dispatchers
import tv.accedo.one.app.R
import app.binding.BindingContexts
import tv.accedo.one.core.model.components.basic.DownloadButtonComponent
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
import testhost.overlappingTexts
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.plugins.interfaces.DownloadManager.OneDownload
import tv.accedo.one.core.resource.ResourceLoader
import tv.accedo.one.player.brightcove.offline.OneBrightcoveDownloadManager

/**
 * The downloads screen's list over the download manager plugin and the stand-in backend: a finished
 * download is listed and removed; then the grouping, search and empty rules of the list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadsScreenTest {
    private val host = AppHost()
    /**
     * Set in setUp, after the server is serving and ResourceLoader is initialised.
     */
    private lateinit var repos: Repositories
    private lateinit var manager: DownloadManager

    @Before
    fun setUp() {
        host.serve()
        ResourceLoader.init(host.app)
        repos = Repositories(host.app)
        // The wifi-only setting is turned off before the manager is created. commit writes
        // synchronously, so the value is in place when the manager reads the settings.
        repos.settings.settingsPrefs.edit().putBoolean("download_over_wifi_only", false).commit()
        // The manager's clock is a Provider of the current wall time.
        manager = OneBrightcoveDownloadManager.FACTORY.create(
            host.app, OfflineConfig(true, "brightcove"), repos.content, repos.playback, repos.settings, Provider { System.currentTimeMillis() },
        )
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Each call builds a fresh, unattached fragment. A null tvShowId gives the top-level list and
     * a show id gives that show's list. The Provider hands back the one shared manager.
     */
    private fun screen(tvShowId: String? = null) = DownloadsFragment().apply {
        arguments = DownloadsFragmentArgs(tvShowId, null).toBundle()
        downloadManager = Provider { manager }
    }

    /**
     * Polls for up to 20 seconds, draining the main looper and sleeping 20 ms between checks, then
     * drains once more. It does not fail on timeout, so a condition that never held shows up in
     * the assertions that follow.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Job 15: the download button downloads its item, which is listed on the downloads screen; delete removes it. */
    @Test
    fun `the download button's download is listed on the downloads screen and delete removes it`() {
        repos.login("premium@example.com")
        // The cast fails the test if the fetch did not return a success.
        val item = (runBlocking { repos.content.fetchTvShow("video-1") } as ApiResult.Success).data
        // The holder is taken before the click; its value is read again after the download and
        // after the delete.
        val downloads = runBlocking { manager.getDownloads() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val button = OneDownloadButtonView(activity, DownloadButtonComponent("download"), null, repos.analytics, repos.userDataStore, manager)
        activity.setContentView(LinearLayout(activity).apply { addView(button) })
        // The binding context is set on the main dispatcher. The wait needs both the job done and
        // a click listener installed, because performClick with no listener does nothing.
        val bound = GlobalScope.launch(Dispatchers.Main) { button.setBindingContext(BindingContexts.createBindingContext(item)) }
        idleUntil { bound.isCompleted && button.hasOnClickListeners() }
        button.performClick()
        // Stopping on FAILED as well ends the wait early for a failed download; the DOWNLOADED
        // assertion below then reports it.
        idleUntil { downloads.value.orEmpty().any { it.state == DownloadState.DOWNLOADED || it.state == DownloadState.FAILED } }

        val fragment = screen()
        // The consumer is called directly with the list, so the fragment never has to be attached
        // for its adapter and page state to update.
        DownloadsListConsumer(fragment)(downloads.value!!)
        val row = fragment.adapter.items.single() as OneDownload
        assertEquals("video-1", row.metadata.contentItem.id)
        assertEquals(DownloadState.DOWNLOADED, row.state)
        assertEquals(DownloadsFragment.PageState.DOWNLOADS_LOADED, fragment.pageState)
        // the row as the list shows it: title, size and expiry one under another, beside the image
        val list = FrameLayout(activity).also { activity.setContentView(it) }
        // The holder is bound, added to a FrameLayout set as the content view, then waited on
        // until laid out, so text bounds are real for the overlap check.
        val holder = DownloadsItemViewHolder(list, OfflineConfig(true, "brightcove"), repos.userDataStore, manager, fragment, NavHostController(activity))
        holder.bindDownload(row)
        list.addView(holder.itemView)
        idleUntil { holder.itemView.isLaidOut }
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(list))

        // The delete runs on a background coroutine. After it completes, the same holder's value
        // is fed again and the page must turn empty.
        val job = GlobalScope.launch { manager.deleteDownload(row.metadata.contentItem.id) }
        idleUntil { job.isCompleted }
        DownloadsListConsumer(fragment)(downloads.value!!)
        assertEquals(DownloadsFragment.PageState.DOWNLOADS_EMPTY, fragment.pageState)
    }

    /**
     * Builds a DOWNLOADED item from a plain map. With a show, it also carries the show id and the
     * title "The Show", a season number and an episode number: the fields the test below groups
     * and orders by.
     */
    private fun download(id: String, title: String, show: String? = null, season: Int? = null, episode: Int? = null) =
        OneDownload(
            OneDownload.Metadata(
                ContentItem(
                    mapOf<String, Any?>("id" to id, "title" to title) +
                        (if (show != null) mapOf(
                            "tvShow" to mapOf("id" to show, "title" to "The Show"),
                            "tvShowSeason" to mapOf("season" to mapOf("number" to season)),
                            "episode" to mapOf("number" to episode),
                        ) else emptyMap()),
                ),
            ),
            DownloadState.DOWNLOADED,
        )

    @Test
    fun `episodes are one row per show, listed by season in the show's list, and a query lists matches flat`() {
        val list = listOf(
            download("e-22", "Finale", "show-1", 2, 2),
            download("movie", "A Movie"),
            download("e-11", "Pilot", "show-1", 1, 1),
            download("e-21", "Return", "show-1", 2, 1),
        )
        // Worked case: three show-1 episodes and one movie give two top rows. The first is the
        // show's collection holding all three episodes; the second is the movie.
        val top = screen().apply { DownloadsListConsumer(this)(list) }.adapter.items
        assertEquals(2, top.size)
        val collection = top[0] as DownloadsFragment.OneDownloadCollection
        assertEquals("show-1", collection.id)
        assertEquals(3, collection.downloads.size)
        assertEquals("movie", (top[1] as OneDownload).metadata.contentItem.id)

        val show = screen("show-1").apply { DownloadsListConsumer(this)(list) }.adapter.items
        // In the show's list, each season gets a header before its episodes: season 1 with e-11,
        // then season 2 with e-21 before e-22, although the input order was e-22, e-11, e-21.
        assertEquals(listOf("header", "e-11", "header", "e-21", "e-22"),
            show.map { (it as? OneDownload)?.metadata?.contentItem?.id ?: "header" })

        // The query "pil" matches the title "Pilot" despite the case, and the result lists the
        // episode on its own, not inside its show's collection.
        val search = screen().apply { searchState.query = "pil"; DownloadsListConsumer(this)(list) }
        assertEquals(listOf("e-11"), search.adapter.items.map { (it as OneDownload).metadata.contentItem.id })

        // A query that matches nothing gives the empty page state and no items.
        val none = screen().apply { searchState.query = "nothing"; DownloadsListConsumer(this)(list) }
        assertEquals(DownloadsFragment.PageState.DOWNLOADS_EMPTY, none.pageState)
        assertTrue(none.adapter.items.isEmpty())
    }
}
