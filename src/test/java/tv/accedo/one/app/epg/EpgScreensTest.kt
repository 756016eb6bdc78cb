/*
 * Shows the guide's overview fragment in a Host activity that supplies a Hilt activity component.
 * The app's API points at a local StubServer through a system property. Helpers walk the view tree
 * for texts, recycler views and loaded logo tags, and awaitTexts polls the main looper until the
 * texts meet a condition. One test checks each channel row's programmes, logos and layout. The
 * other clicks a programme and checks the navigation to the channel guide and its arguments.
 */
package tv.accedo.one.app.epg

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.Navigation
import androidx.navigation.Navigator
import androidx.recyclerview.widget.RecyclerView
import epg.ui.EpgChannelFragmentArgs
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubServer
import testhost.DeviceSetup
import testhost.overlappingTexts
import tv.accedo.one.app.R
import tv.accedo.one.app.epg.overview.EpgOverviewAdapter
import tv.accedo.one.app.epg.overview.EpgOverviewFragment

/**
 * The guide's screens in the app's own Application (its Hilt graph) against the stand-in backend.
 * The host is what a Hilt activity gives its fragments: the activity component of the app's graph.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class EpgScreensTest {
    /**
     * Makes a plain AppCompatActivity serve as a Hilt activity: a fragment asking its host for a
     * component gets the activity component, built lazily from the application's graph. The app
     * theme is set before super.onCreate so views inflate with it.
     */
    class Host : AppCompatActivity(), GeneratedComponentManagerHolder {
        private val components by lazy { ActivityComponentManager(this) }
        override fun componentManager() = components
        override fun generatedComponent(): Any = components.generatedComponent()
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Port 0 lets the server take a free port. Its base URL template reaches the app through
        // the app.api.baseUrl property, which tearDown clears.
        server = StubServer(0).start()
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        // A fixed device id is written to secure settings before DeviceSetup prepares the
        // application.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        DeviceSetup.prepare(RuntimeEnvironment.getApplication() as Application)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }

    /**
     * commitNow adds the fragment synchronously, so its view exists when this returns.
     */
    private fun show(fragment: Fragment): Host {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return host
    }

    /**
     * Collects the text of every TextView under view, depth first, including views that are not
     * shown.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns every RecyclerView in the tree in depth-first order, including lists nested inside
     * another list's rows.
     */
    private fun lists(view: View): List<RecyclerView> =
        (if (view is RecyclerView) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } }.orEmpty())

    /** The image urls that the shown image views hold as their tag (the logos that loaded). */
    private fun logos(view: View): List<String> = when (view) {
        is ImageView -> listOfNotNull((view.tag as? String)?.takeIf { view.isShown && it.isNotEmpty() })
        is ViewGroup -> (0 until view.childCount).flatMap { logos(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Polls for up to 15 seconds and returns the last texts seen even if until never held, so
     * callers must assert on the result. root is called each round because the fragment's view may
     * not exist yet.
     */
    private fun awaitTexts(root: () -> View?, until: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 15_000
        var seen = emptyList<String>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            seen = root()?.let(::texts).orEmpty()
            if (until(seen)) break
            Thread.sleep(20)
        }
        return seen
    }

    @Test
    fun `the overview lists each channel with its programmes`() {
        val fragment = EpgOverviewFragment()
        show(fragment)
        val channelOne = listOf("Morning News", "Talk of the Town", "Weather Watch", "Evening News")
        val channelTwo = listOf("Nature Hour", "Classic Film", "Science Today")
        val seen = awaitTexts({ fragment.view }) { t -> t.any { it in channelOne } && t.any { it in channelTwo } }
        assertTrue("texts $seen", seen.any { it in channelOne } && seen.any { it in channelTwo })
        // The overview adapter holds two rows, one per channel.
        assertEquals(2, lists(fragment.requireView()).first { it.adapter is EpgOverviewAdapter }.adapter?.itemCount)
        // each row shows its channel's logo, the first image of the channel's list
        awaitTexts({ fragment.view }) { logos(fragment.requireView()).size == 2 }
        // Each logo URL carries the channel id as the path segment after /media/image/, in the
        // same order as the channels.
        assertEquals(listOf("channel-1", "channel-2"), logos(fragment.requireView()).map { it.substringAfter("/media/image/").substringBefore("/") })
        // each row's channel, start times and titles at their own place
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(fragment.requireView()))
    }

    @Test
    fun `choosing a programme in the overview opens its channel's day at that programme`() {
        val fragment = EpgOverviewFragment()
        val host = show(fragment)
        // The fragment and dialog navigators only create destinations, so navigating changes the
        // back stack without showing any screen. The controller is attached to the fragment's view
        // so that the click navigates through it.
        val nav = NavHostController(host).apply {
            listOf("fragment", "dialog").forEach { name ->
                navigatorProvider.addNavigator(name, object : Navigator<NavDestination>() {
                    override fun createDestination() = NavDestination(name)
                })
            }
            setGraph(R.navigation.bottom_default_nav_graph)
            navigate(R.id.epgOverviewFragment)
        }
        Navigation.setViewNavController(fragment.requireView(), nav)
        val titles = listOf("Nature Hour", "Classic Film", "Science Today")
        awaitTexts({ fragment.view }) { t -> t.any { it in titles } }

        // Programme rows live in the nested lists, not in the overview's own list. The first row
        // showing a channel-2 title is clicked.
        val programme = lists(fragment.requireView()).filter { it.adapter !is EpgOverviewAdapter }
            .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            .first { row -> texts(row).any { it in titles } }
        programme.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(R.id.epgChannelFragment, nav.currentDestination?.id)
        // The chosen destination's arguments are read back from the current back stack entry.
        val args = EpgChannelFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!)
        assertEquals("channel-2", args.channelId)
        // Programme ids are "<channel>~<start in seconds>": the day opens at the chosen programme.
        assertEquals("channel-2~${args.scheduleDay / 1000}", args.scheduleId)
    }
}
