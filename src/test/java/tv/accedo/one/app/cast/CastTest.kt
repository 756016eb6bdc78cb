package tv.accedo.one.app.cast

import android.app.Application
import android.os.Looper
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.cast.buildMediaInfo
import app.di.AppModule
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user2.UserSession
import app.user3.AuthRepository
import app.user3.UserRepository
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastTestHook
import javax.inject.Provider
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer
import testhost.DeviceSetup
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.VideoStream

/** Casting an item to the stand-in receiver, and what the receiver is told about it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastTest {
    private val app: Application = RuntimeEnvironment.getApplication()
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
        val server = StubServer(0).start().also { server = it }
        DeviceSetup.prepare(app)
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        lateinit var auth: AuthRepository
        lateinit var user: UserRepository
        val handler = NetworkResponseHandler(app, Provider { user }, Provider { auth })
        val store = UserDataStore(app)
        auth = AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), store, Provider { user }, handler, Provider { System.currentTimeMillis() })
        user = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), store, auth, handler, Provider { null })
        val config = AppModule.provideConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), SettingsStore(app), variation,
        )
        val content = AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), auth, handler)
        val playback = AppModule.providePlaybackRepository(AppModule.providePlaybackApi(factory), auth, handler)
        val viewModel = CastViewModel(app, config, content, playback, store, variation)

        viewModel.initialize()
        val session = CastTestHook.connect(app, "Living room")
        assertTrue(viewModel.isCasting())

        viewModel.startCast("video-1", "item", ItemSearchParams())
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.castResults().value !is CastViewModel.CastResult.MediaStatus && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val result = viewModel.castResults().value
        assertTrue("result $result", result is CastViewModel.CastResult.MediaStatus)
        assertEquals(CastViewModel.CastResult.State.REMOTE_MEDIA_LOADED, (result as CastViewModel.CastResult.MediaStatus).state)
        val loaded = session.remoteMediaClient!!.mediaInfo!!
        assertEquals("video-1", loaded.contentId)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, loaded.streamType)
        assertEquals("video-1", viewModel.currentItem()?.id)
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
}
