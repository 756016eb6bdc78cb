/*
 * Drives the search screen in two ways. The first test hosts SearchFragment alone in a bare
 * FragmentActivity against a StubServer whose base URL is handed over through a system property.
 * The second runs the whole app through AppHost and taps from the Search tab to a result's details
 * page and back. Both wait by polling while the Robolectric main looper's clock is moved forward,
 * so the screen's typing delay can elapse. They read results either from the fragment's
 * RecyclerView adapter or from the texts on screen.
 */
package tv.accedo.one.app.search

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.time.Duration
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationBarView
import app.page.PageFragmentArgs
import app.search.SearchArgs
import tv.accedo.one.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubServer
import testhost.AppHost
import testhost.DeviceSetup
import testhost.click
import testhost.findShown
import testhost.findText
import testhost.navHost
import testhost.overlappingTexts
import testhost.ticked
import testhost.waitFor
import tv.accedo.one.app.page.PageFragment

/** In-app search under the app's own Application: results as the user types, then the no-results state. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SearchJobTest {
    /**
     * Created and started when the test class is instantiated, before any test body runs, and
     * stopped in tearDown; only the first test points the app at it.
     */
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property keeps this test's base URL from leaking into later tests that run
        // in the same JVM.
        System.clearProperty("app.api.baseUrl")
    }

    /**
     * Polls for up to 10 s of wall time. Each pass moves the main looper's clock 50 ms and sleeps
     * 20 ms, so work finishing on other threads can post back. done is checked before each step,
     * so a condition that is already true advances nothing. A timeout returns silently, and the
     * asserts that follow report the failure.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // the screen waits for typing to pause (a delay on the main looper), so the looper's clock moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun `typing a title lists the matching item and an unknown word shows no results`() {
        // The base URL the app's API is expected to read; it is set before the fragment exists and
        // cleared again in tearDown.
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        // Gives the device a fixed ANDROID_ID before DeviceSetup.prepare runs.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val app: Application = RuntimeEnvironment.getApplication()
        DeviceSetup.prepare(app)
        // A plain FragmentActivity rather than the app's own activity, so only SearchFragment with
        // its default SearchArgs is under test.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SearchFragment().apply { arguments = SearchArgs().toBundle() }
        // commitNow attaches the fragment synchronously, so requireView below already returns the
        // inflated layout.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val root = fragment.requireView()
        val list = root.findViewById<RecyclerView>(R.id.pager_view)
        val state = root.findViewById<TextView>(R.id.text)

        root.findViewById<EditText>(R.id.edit).setText("ocean")
        // Typing starts the delayed search; the wait ends once the adapter holds at least one row.
        await { (list.adapter?.itemCount ?: 0) > 0 }
        // The adapter's ViewHolder type is unknown here, so it is cast to the base type to call
        // createViewHolder and bindViewHolder directly and read row 0's text.
        @Suppress("UNCHECKED_CAST")
        val results = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(1, results.itemCount)
        val row = results.createViewHolder(list, 0).also { results.bindViewHolder(it, 0) }
        assertEquals("Ocean Deep", (row.itemView as TextView).text.toString())

        root.findViewById<EditText>(R.id.edit).setText("zzzz")
        // Waiting on both the empty list and the visible state text keeps the test from passing in
        // the moment after the old results clear but before the state appears.
        await { list.adapter?.itemCount == 0 && state.visibility == View.VISIBLE }
        assertEquals(0, list.adapter?.itemCount)
        assertEquals(View.VISIBLE, state.visibility)
        // the field at full width on top, the state text under it
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(root))
    }

    /** A result opens as an item of a page opens, on its details page in the Search tab; back returns to the results. */
    @Test
    fun `a result opens the item's details page`() {
        // This test has its own AppHost, stopped in finally even when a wait or an assert throws.
        val host = AppHost()
        try {
            host.serve()
            val activity = host.launch()
            val root = activity.window.decorView
            click(waitFor { findText(root, "Search") })
            waitFor { findShown(root) { it is EditText } as? EditText }.setText("ocean")
            click(waitFor { ticked { findText(root, "Ocean Deep") } })
            val page = waitFor { navHost(activity)?.childFragmentManager?.primaryNavigationFragment as? PageFragment }
            // video-3 is the id behind the "Ocean Deep" result, the same id the suggestion test's
            // intent data names.
            assertEquals("video-3", PageFragmentArgs.fromBundle(page.requireArguments()).itemId)
            waitFor { ticked { findText(root, "Play") } }
            val bar = activity.findViewById<NavigationBarView>(R.id.navigation_view)
            // The details page opens inside the Search tab, so the bar's selected item stays on
            // Search.
            assertEquals("Search", bar.menu.findItem(bar.selectedItemId).title)
            activity.onBackPressed()
            // Back counts as done only when the result shows again with the search field present
            // and Play gone, so a half-popped details page does not pass.
            waitFor { ticked { findText(root, "Ocean Deep")?.takeIf { findShown(root) { it is EditText } != null && findText(root, "Play") == null } } }
        } finally {
            host.stop()
        }
    }
}
