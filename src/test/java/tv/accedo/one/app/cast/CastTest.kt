package tv.accedo.one.app.cast

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.mediarouter.app.MediaRouteButton
import app.api.ServiceFactory
import app.cast.buildMediaInfo
import app.user2.UserSession
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastTestHook
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubData
import stub.server.StubServer
import testhost.DeviceSetup
import tv.accedo.one.app.R
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.VideoStream

/**
 * Casting from the launcher against the stand-in server and the stand-in receiver: the cast button
 * follows the config's cast feature, and a PLAY action while a receiver is connected loads the item
 * there instead of starting the local player.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [CastTest.PlayServicesOnDevice::class])
class CastTest {
    /** The phones the app casts from have Google Play services; Robolectric's device has none. */
    @Implements(value = GoogleApiAvailability::class, isInAndroidSdk = false)
    class PlayServicesOnDevice {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    // the Application reads the device id in onCreate, so it is set before the app is made
    private val app: Application by lazy {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        RuntimeEnvironment.getApplication()
    }
    private var server: StubServer? = null

    @After
    fun tearDown() {
        CastTestHook.disconnect(app)
        shadowOf(Looper.getMainLooper()).idle()
        server?.stop()
        System.clearProperty("app.api.baseUrl")
    }

    @Test
    fun `play while a receiver is connected loads the item on it`() {
        val activity = launch { it.replace("\"cast\": []", "\"cast\": [{\"enabled\": true, \"key\": \"chromecast\", \"properties\": {}}]") }
        waitFor { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        assertTrue(castButton(activity)!!.actionView is MediaRouteButton)

        // the user picks a receiver in the cast dialog, then taps an item
        val session = CastTestHook.connect(app, "Living room")
        tap(activity, "Mountain Morning")

        val loaded = waitFor { session.remoteMediaClient?.mediaInfo }
        assertEquals("video-1", loaded.contentId)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, loaded.streamType)
        assertEquals("video-1", loaded.customData.getString("assetId"))
        // the stand-in's stream is clear: no licence for the receiver
        assertFalse(loaded.customData.has("licenseUrl"))
        // once loaded, the expanded controls open and the spinner goes; the local player never starts
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(ExpandedControlsActivity::class.java.name, started.component?.className)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_spinner).visibility)
    }

    @Test
    fun `with the cast feature off there is no cast button and play stays local`() {
        val activity = launch { it }
        waitFor { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        assertNull(castButton(activity))

        val session = CastTestHook.connect(app, "Living room")
        tap(activity, "Mountain Morning")

        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        assertNull(session.remoteMediaClient!!.mediaInfo)
    }

    @Test
    fun `the media info marks live streams and carries the Widevine licence`() {
        DeviceSetup.prepare(app)
        val protected = VideoStream(
            url = "https://cdn.example/live.m3u8",
            streamType = VideoStream.StreamType.HLS,
            drms = listOf(VideoStream.Drm(type = "WIDEVINE", licenseUrl = "https://licence.example/wv")),
        )
        val item = ContentItem().apply { put("id", "channel-1"); put("title", "Channel One"); put("subtype", "LIVE_CHANNEL") }
        val playbackItem = PlaybackItem(
            PlaybackDescriptor(playbackInfo = PlaybackDescriptor.PlaybackInfo(videoStreams = listOf(protected))), item, null,
        )
        val session = UserSession(authToken = "token-1", refreshToken = "refresh-1", expiration = 42)

        val live = playbackItem.buildMediaInfo(app, session, isLinear = true)
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, live.streamType)
        assertEquals("channel-1", live.contentId)
        assertEquals("https://licence.example/wv", live.customData.getString("licenseUrl"))
        assertEquals("token-1", live.customData.getJSONObject("account").getString("token"))

        val onDemand = playbackItem.buildMediaInfo(app, session, isLinear = false)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, onDemand.streamType)

        val clear = PlaybackItem(
            PlaybackDescriptor(playbackInfo = PlaybackDescriptor.PlaybackInfo(videoStreams = listOf(protected.copy(drms = emptyList())))), item, null,
        )
        assertFalse(clear.buildMediaInfo(app, session, isLinear = true).customData.has("licenseUrl"))
    }

    /**
     * The cast item of the app bar: the screens with one (the EPG's) make their toolbar the
     * activity's action bar, which the activity's menu providers fill.
     */
    private fun castButton(activity: Activity) = Toolbar(activity).let { toolbar ->
        activity.findViewById<ViewGroup>(android.R.id.content).addView(toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        shadowOf(Looper.getMainLooper()).idle()
        toolbar.menu.findItem(R.id.media_route_menu_item)?.takeIf { it.isVisible }
    }

    private fun tap(activity: Activity, title: String) {
        val item = findShown(activity.window.decorView) { it is TextView && it.text == title }!!
        generateSequence(item) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /** Serves the stand-in's data with config.json edited, and launches the manifest's launcher. */
    private fun launch(editConfig: (String) -> String): Activity {
        val component = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
        val activityClass = component?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            val text = StubData().text("$name.json").let { if (name == "config") editConfig(it) else it }
            File(dir, "$name.json").writeText(text)
        }
        val server = StubServer(0, StubData(dir)).start().also { server = it }
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        DeviceSetup.prepare(app)
        val intent = Intent(Intent.ACTION_MAIN).setComponent(component).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(activityClass!!.asSubclass(Activity::class.java), intent).setup().get()
    }

    /** Runs the main looper (the app's calls run on real threads) until [probe] gives a value. */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return probe() ?: throw AssertionError("not seen within 20 s")
    }

    private fun shownTexts(activity: Activity): List<String> = mutableListOf<String>().also { collectTexts(activity.window.decorView, it) }

    private fun findShown(view: View, match: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findShown(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
