package tv.accedo.one.app.downloads

import android.app.Application
import android.os.Looper
import android.widget.LinearLayout
import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.ContentRepository
import app.user3.UserRepository
import downloads.args.DownloadsFragmentArgs
import javax.inject.Provider
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import androidx.appcompat.app.AppCompatActivity
import components.OneDownloadButtonView
import kotlinx.coroutines.Dispatchers
import tv.accedo.one.app.R
import tv.accedo.one.core.analytics.OneAnalytics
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer
import testhost.DeviceSetup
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
    private lateinit var server: StubServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var authRepository: AuthRepository
    private lateinit var userRepository: UserRepository
    private lateinit var content: ContentRepository
    private lateinit var manager: DownloadManager
    private lateinit var userDataStore: UserDataStore
    private lateinit var analytics: OneAnalytics

    @Before
    fun setUp() {
        server = StubServer(0).start()
        DeviceSetup.prepare(app)
        ResourceLoader.init(app)
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        userDataStore = UserDataStore(app)
        val handler = NetworkResponseHandler(app, Provider { userRepository }, Provider { authRepository })
        authRepository = AppModule.provideAuthRepository(
            AppModule.provideAuthApi(factory), userDataStore, Provider { userRepository }, handler,
            Provider { System.currentTimeMillis() },
        )
        userRepository = AppModule.provideUserRepository(
            app, AppModule.provideUserApi(factory), userDataStore, authRepository, handler, Provider { null },
        )
        content = AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), authRepository, handler)
        val playback = AppModule.providePlaybackRepository(AppModule.providePlaybackApi(factory), authRepository, handler)
        val settings = SettingsStore(app)
        settings.settingsPrefs.edit().putBoolean("download_over_wifi_only", false).commit()
        manager = OneBrightcoveDownloadManager.FACTORY.create(
            app, OfflineConfig(true, "brightcove"), content, playback, settings, Provider { System.currentTimeMillis() },
        )
        val configRepository = AppModule.provideConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), settings, variation,
        )
        val loader = AppModule.providePluginLoader(app, configRepository, content, playback, settings,
            Provider { analytics }, Provider { System.currentTimeMillis() })
        analytics = AppModule.provideOneAnalytics(settings, loader, configRepository)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }

    private fun screen(tvShowId: String? = null) = DownloadsFragment().apply {
        arguments = DownloadsFragmentArgs(tvShowId, null).toBundle()
        downloadManager = Provider { manager }
    }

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
        runBlocking {
            authRepository.login(mapOf("email" to JsonPrimitive("premium@example.com"), "password" to JsonPrimitive("password")))
        }
        val item = (runBlocking { content.fetchTvShow("video-1") } as ApiResult.Success).data
        val downloads = runBlocking { manager.getDownloads() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val button = OneDownloadButtonView(activity, DownloadButtonComponent("download"), null, analytics, userDataStore, manager)
        activity.setContentView(LinearLayout(activity).apply { addView(button) })
        val bound = GlobalScope.launch(Dispatchers.Main) { button.setBindingContext(BindingContexts.createBindingContext(item)) }
        idleUntil { bound.isCompleted && button.hasOnClickListeners() }
        button.performClick()
        idleUntil { downloads.value.orEmpty().any { it.state == DownloadState.DOWNLOADED || it.state == DownloadState.FAILED } }

        val fragment = screen()
        DownloadsListConsumer(fragment)(downloads.value!!)
        val row = fragment.adapter.items.single() as OneDownload
        assertEquals("video-1", row.metadata.contentItem.id)
        assertEquals(DownloadState.DOWNLOADED, row.state)
        assertEquals(DownloadsFragment.PageState.DOWNLOADS_LOADED, fragment.pageState)

        val job = GlobalScope.launch { manager.deleteDownload(row.metadata.contentItem.id) }
        idleUntil { job.isCompleted }
        DownloadsListConsumer(fragment)(downloads.value!!)
        assertEquals(DownloadsFragment.PageState.DOWNLOADS_EMPTY, fragment.pageState)
    }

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
        val top = screen().apply { DownloadsListConsumer(this)(list) }.adapter.items
        assertEquals(2, top.size)
        val collection = top[0] as DownloadsFragment.OneDownloadCollection
        assertEquals("show-1", collection.id)
        assertEquals(3, collection.downloads.size)
        assertEquals("movie", (top[1] as OneDownload).metadata.contentItem.id)

        val show = screen("show-1").apply { DownloadsListConsumer(this)(list) }.adapter.items
        assertEquals(listOf("header", "e-11", "header", "e-21", "e-22"),
            show.map { (it as? OneDownload)?.metadata?.contentItem?.id ?: "header" })

        val search = screen().apply { searchState.query = "pil"; DownloadsListConsumer(this)(list) }
        assertEquals(listOf("e-11"), search.adapter.items.map { (it as OneDownload).metadata.contentItem.id })

        val none = screen().apply { searchState.query = "nothing"; DownloadsListConsumer(this)(list) }
        assertEquals(DownloadsFragment.PageState.DOWNLOADS_EMPTY, none.pageState)
        assertTrue(none.adapter.items.isEmpty())
    }
}
