/*
 * Wires the app's services from AppModule against a local StubServer, waits for the bootstrap's
 * cold boot, then has the PluginLoader build a player session with controls inside a Robolectric
 * activity. setUp builds this graph for each test, and startSession loads one MP4 with one WebVTT
 * subtitle. One test drives play, pause and seeking through the control buttons. The other picks a
 * subtitle in the track selector and checks that a new session applies it again on play. Every
 * wait goes through waitUntil.
 */
package tv.accedo.one.playercontrols

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.plugins.PluginLoader
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.UserRepository
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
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
import org.robolectric.annotation.Config
import stub.server.StubServer
import testhost.DeviceSetup
import testhost.overlappingTexts
import tv.accedo.one.app.R
import tv.accedo.one.app.bootstrap.BootstrapViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.Subtitle
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.player.exo.OneExoPlayer
import tv.accedo.one.playercontrols.one.OnePlayerControls
import tv.accedo.one.playercontrols.one.TrackSelectorDialogFragment

/**
 * The controls that the app's PluginLoader builds for the stand-in's config (controls "native" over
 * the "exo" player), playing the stand-in's 10 s video with its English subtitles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerControlsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var session: PluginLoader.VideoPlayerSession
    private lateinit var activity: FragmentActivity
    private lateinit var plugins: PluginLoader
    private lateinit var item: PlaybackItem

    @Before
    fun setUp() {
        DeviceSetup.prepare(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
        server = StubServer(0).start()
        // The base URL property is set, and ServiceFactory.resolvedBaseUrls emptied, before any
        // AppModule provider below runs, so the services built here start from this test's
        // StubServer; tearDown clears the property again.
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        val settings = SettingsStore(app)
        val userDataStore = UserDataStore(app)
        // auth, user and handler depend on one another, so auth and user are lateinit and reach
        // the others through Provider lambdas that read them only when called; such a call before
        // user is assigned would throw UninitializedPropertyAccessException.
        lateinit var auth: AuthRepository
        lateinit var user: UserRepository
        val handler = NetworkResponseHandler(app, Provider { user }, Provider { auth })
        auth = AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), userDataStore, Provider { user }, handler, Provider { System.currentTimeMillis() })
        user = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), userDataStore, auth, handler, Provider { null })
        val config = AppModule.provideConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), settings, variation,
        )
        // analytics closes the same kind of loop: the plugin loader gets it through a Provider,
        // and OneAnalytics, built after the loader, takes the loader.
        lateinit var analytics: OneAnalytics
        plugins = AppModule.providePluginLoader(
            app, config, AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), auth, handler),
            AppModule.providePlaybackRepository(AppModule.providePlaybackApi(factory), auth, handler), settings,
            Provider { analytics }, Provider { null },
        )
        analytics = OneAnalytics(settings, plugins, config)
        val boot = BootstrapViewModel(app, config, user, analytics, settings, userDataStore, plugins)
        // No session is built until the bootstrap reports COLD_BOOT_COMPLETED; if it never does,
        // waitUntil fails the test after 20 s.
        waitUntil { boot.state().value == BootstrapViewModel.State.COLD_BOOT_COMPLETED }

        // setTheme runs after setup() but before any session view is created from this activity,
        // so those views resolve AppTheme's attributes.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply { setTheme(R.style.AppTheme) }
        val descriptor = PlaybackDescriptor(
            PlaybackDescriptor.PlaybackInfo(
                videoStreams = listOf(VideoStream(url = "${server.hostUrl}/media/video.mp4", streamType = VideoStream.StreamType.HTTP)),
                subtitles = listOf(Subtitle("${server.hostUrl}/media/subtitles/v1.vtt", Subtitle.SubtitleType.WEBVTT, "en", "English")),
            ),
        )
        item = PlaybackItem(descriptor, ContentItem(mapOf("id" to "v1")), null)
        startSession()
    }

    /** A player session with its controls on the stand-in's video, loaded and not yet playing. */
    private fun startSession() {
        session = plugins.createVideoPlayerSession(activity, null)!!
        // FrameLayout draws later children on top, so the controls view lies over the video view.
        activity.setContentView(FrameLayout(activity).apply {
            addView(session.videoPlayer.view)
            addView(session.videoPlayerControls!!.getView())
        })
        // MainScope dispatches on the main looper, so setMedia only moves on while waitUntil idles
        // that looper below.
        MainScope().launch { session.videoPlayer.setMedia(item, false, 0L, null) }
        // Both are awaited so each test starts with the media's duration known and at least one
        // track of type 3.
        waitUntil { session.videoPlayer.duration > 0 && session.videoPlayer.getTrackCount(3) > 0 }
    }

    @After
    fun tearDown() {
        (session.videoPlayer as? OneExoPlayer)?.release()
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }

    @Test
    fun theLoadedControlsPlayPauseAndSeekTheExoPlayer() {
        assertTrue(session.videoPlayerControls is OnePlayerControls)
        val player = session.videoPlayer
        val controls = session.videoPlayerControls!!.getView()
        controls.findViewById<View>(R.id.play_pause_button).performClick()
        waitUntil { player.isPlaying }
        // no ad plays, so no ad indicator
        assertEquals(View.GONE, controls.findViewById<View>(R.id.ad_indicator).visibility)
        // the shown controls: title at the top, the times at the ends of the seek bar
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(controls))
        controls.findViewById<View>(R.id.play_pause_button).performClick()
        waitUntil { !player.isPlaying }

        // A 10 s step forward from near the start is clamped to the end of the 10 s video (the
        // player reports its last frame there); one back returns to the start. Each seek lands
        // after the 1 s throttle.
        val before = player.currentPosition
        controls.findViewById<View>(R.id.fast_forward_button).performClick()
        // With before at 200 ms, the clamped step ends just short of 10 000 ms, which clears 9
        // 200; a threshold of before + 10 000 would never be met.
        waitUntil { player.currentPosition > before + 9_000 }
        controls.findViewById<View>(R.id.rewind_button).performClick()
        waitUntil { player.currentPosition == 0 }
    }

    @Test
    fun aSubtitleChosenInTheTrackSelectorReachesThePlayerAndTheNextPlay() {
        val player = session.videoPlayer
        assertEquals(-1, player.getSelectedTrack(3))
        session.videoPlayerControls!!.getView().findViewById<View>(R.id.audio_subtitles_button).performClick()
        lateinit var list: RecyclerView
        // Each pass looks the dialog up again; return@waitUntil false keeps waiting while the
        // dialog or its list is missing, and row 1 must be bound before it can be clicked.
        waitUntil {
            val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TrackSelectorDialogFragment>().firstOrNull()
            list = dialog?.view?.findViewById(R.id.subtitle_recycler_view) ?: return@waitUntil false
            list.findViewHolderForAdapterPosition(1) != null
        }
        // Row 0 is "Off"; row 1 is the stand-in's English subtitles, the section's header above them.
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(list.rootView))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Adapter row 1 maps to track 0, since row 0 is Off.
        waitUntil { player.getSelectedTrack(3) == 0 }

        // the choice is kept: the next session selects the same subtitles once it plays
        (player as OneExoPlayer).release()
        startSession()
        // A fresh session starts at -1 again, so the kept choice is applied on play, not on load.
        assertEquals(-1, session.videoPlayer.getSelectedTrack(3))
        session.videoPlayerControls!!.getView().findViewById<View>(R.id.play_pause_button).performClick()
        waitUntil { session.videoPlayer.getSelectedTrack(3) == 0 }
    }

    /** Runs the main looper (and the clock) until [done], for at most 20 s of real time. */
    private fun waitUntil(done: () -> Boolean) {
        // Each turn advances the main looper's clock by 20 ms and sleeps 5 ms of real time so work
        // on other threads can move on; done is checked first, so a condition already true idles
        // nothing.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The deadline is wall-clock: 20 s at no less than 5 ms a turn caps the loop at 4 000
            // turns, or 80 s of looper time.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}
