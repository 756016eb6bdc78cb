/*
 * Tests the launcher's cast path with Play services reported as present, using a fake receiver
 * session from CastTestHook. The UI tests serve config.json, either unchanged or with castOn
 * enabling the chromecast feature, launch the app, and wait for the home rail. They optionally
 * connect a receiver, then tap an item and its Play button. They check where playback went: the
 * receiver's media info and expanded controls, or the local VideoPlayerActivity. The last test
 * calls buildMediaInfo directly, with no activity. tearDown disconnects the hook's session before
 * stopping the host.
 */
package tv.accedo.one.app.cast

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.mediarouter.app.MediaRouteButton
import app.cast.buildMediaInfo
import app.user2.UserSession
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastTestHook
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.DeviceSetup
import testhost.click
import testhost.findText
import testhost.shownTexts
import testhost.ticked
import testhost.videoPlayer
import testhost.waitFor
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

    private val host = AppHost()
    private val app get() = host.app

    @After
    fun tearDown() {
        // Disconnecting first means the next test does not start with a receiver still attached.
        // Idling then runs any main-looper work the disconnect queued before the host stops.
        CastTestHook.disconnect(app)
        shadowOf(Looper.getMainLooper()).idle()
        host.stop()
    }

    @Test
    fun `play while a receiver is connected loads the item on it`() {
        val activity = launch(castOn)
        waitFor { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        // the cast icon at a size a finger finds
        val button = castButton(activity)!!.actionView as MediaRouteButton
        // The message prints the button's size as width x height when the check fails.
        assertTrue("${button.width}x${button.height}", button.remoteIndicatorDrawable != null && button.width >= 48 && button.height >= 48)

        // the user picks a receiver in the cast dialog, then plays an item
        val session = CastTestHook.connect(app, "Living room")
        play(activity, "Mountain Morning")

        val loaded = waitFor { session.remoteMediaClient?.mediaInfo }
        assertEquals("video-1", loaded.contentId)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, loaded.streamType)
        // The asset id in the custom data repeats the item id.
        assertEquals("video-1", loaded.customData.getString("assetId"))
        // the stand-in's stream is clear: no licence for the receiver
        assertFalse(loaded.customData.has("licenseUrl"))
        // once loaded, the expanded controls open and the spinner goes; the local player never starts
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(ExpandedControlsActivity::class.java.name, started.component?.className)
        // A second nextStartedActivity of null shows that the expanded controls were the only
        // activity started.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_spinner).visibility)
    }

    @Test
    fun `with the cast feature on and no receiver connected play stays local with no error`() {
        val activity = launch(castOn)
        waitFor { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        play(activity, "Mountain Morning")
        // The intent captured from the launcher is replayed to build the player, which setup takes
        // through create, start and resume.
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, waitFor { shadowOf(activity).nextStartedActivity }).setup()
        // A position past 1000 ms shows that local playback actually advanced.
        waitFor { ticked { videoPlayer(player.get())?.takeIf { it.currentPosition > 1000 } } }
        // No DialogFragment on the player means no error dialog was shown.
        assertEquals(emptyList<Fragment>(), player.get().supportFragmentManager.fragments.filterIsInstance<DialogFragment>())
        player.pause().stop().destroy()
    }

    @Test
    fun `with the cast feature off there is no cast button and play stays local`() {
        // The identity edit serves config.json as is, where cast is an empty list.
        val activity = launch { it }
        waitFor { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        assertNull(castButton(activity))

        // A receiver is connected even with the feature off, to show that the connection alone
        // does not redirect playback.
        val session = CastTestHook.connect(app, "Living room")
        play(activity, "Mountain Morning")

        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        // The receiver was connected but received nothing.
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
        // Only authToken is checked below; it ends up as customData's account token.
        val session = UserSession(authToken = "token-1", refreshToken = "refresh-1", expiration = 42)

        // isLinear = true yields STREAM_TYPE_LIVE. The content id comes from the item's id, and
        // the licence URL comes from the stream's Widevine entry.
        val live = playbackItem.buildMediaInfo(app, session, isLinear = true)
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, live.streamType)
        assertEquals("channel-1", live.contentId)
        assertEquals("https://licence.example/wv", live.customData.getString("licenseUrl"))
        assertEquals("token-1", live.customData.getJSONObject("account").getString("token"))

        // The same LIVE_CHANNEL item with isLinear = false gives BUFFERED, so the stream type
        // follows the flag and not the item's subtype.
        val onDemand = playbackItem.buildMediaInfo(app, session, isLinear = false)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, onDemand.streamType)

        // The same stream copied with no DRM entries yields custom data without a licenseUrl.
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
        // Idling runs the main looper's pending work, so the menu providers have filled the
        // toolbar before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Returns null both when the item is missing and when it is hidden; the feature-off test
        // relies on that null.
        toolbar.menu.findItem(R.id.media_route_menu_item)?.takeIf { it.isVisible }
    }

    /** Taps the item, then Play on its details page. */
    private fun play(activity: Activity, title: String) {
        click(findText(activity.window.decorView, title)!!)
        click(waitFor { ticked { findText(activity.window.decorView, "Play") } })
    }

    /**
     * The edit only takes effect if config.json contains exactly "cast": []; otherwise the config
     * is served unchanged.
     */
    private val castOn = { config: String -> config.replace("\"cast\": []", "\"cast\": [{\"enabled\": true, \"key\": \"chromecast\", \"properties\": {}}]") }

    /**
     * Serves the edited config, then launches with no deeplink.
     */
    private fun launch(editConfig: (String) -> String) = host.serve(editConfig).let { host.launch() }
}
