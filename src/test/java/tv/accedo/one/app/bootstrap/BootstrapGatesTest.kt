package tv.accedo.one.app.bootstrap

import android.app.Application
import android.os.Looper
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.UserRepository
import java.io.File
import java.nio.file.Files
import javax.inject.Provider
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubData
import stub.server.StubServer
import testhost.DeviceSetup
import tv.accedo.one.core.analytics.OneAnalytics

/**
 * The start-up gates of BootstrapViewModel, against the stand-in server with one config value
 * changed per rule.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootstrapGatesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var server: StubServer? = null

    @Before
    fun setUp() {
        DeviceSetup.prepare(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
    }

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("app.api.baseUrl")
    }

    @Test
    fun maintenanceStopsTheStart() {
        assertEquals(BootstrapViewModel.State.MAINTENANCE_MODE_ERROR, startWith { it.replace("\"status\": \"ACTIVE\"", "\"status\": \"MAINTENANCE\"") })
    }

    @Test
    fun anOlderVersionThanTheRequiredOneMustUpdate() {
        val rule = """"forceUpdate":[{"enabled":true,"key":"android","properties":{"minimumRequiredAppVersion":"1.3.0","minimumRequiredOSVersion":0}}]"""
        assertEquals(BootstrapViewModel.State.UPDATE_REQUIRED_ERROR, startWith { it.replace("\"forceUpdate\": []", rule) })
        val met = rule.replace("1.3.0", "1.2.0")
        assertEquals(BootstrapViewModel.State.COLD_BOOT_COMPLETED, startWith { it.replace("\"forceUpdate\": []", met) })
    }

    @Test
    fun termsShownAtStartWaitForAcceptance() {
        val vm = start { it.replace(Regex("\"displayLocations\": \\[\\s*\"registration\"\\s*]"), "\"displayLocations\": [\"appStart\"]") }
        assertEquals(BootstrapViewModel.State.TERMS_NOT_ACCEPTED, await(vm))
        vm.onTermsAccepted()
        assertEquals(BootstrapViewModel.State.COLD_BOOT_COMPLETED, await(vm))
    }

    private fun startWith(edit: (String) -> String): BootstrapViewModel.State = await(start(edit))

    /** Serves the stand-in's data with config.json edited, and starts a view model against it. */
    private fun start(edit: (String) -> String): BootstrapViewModel {
        server?.stop()
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            val text = StubData().text("$name.json").let { if (name == "config") edit(it) else it }
            File(dir, "$name.json").writeText(text)
        }
        val server = StubServer(0, StubData(dir)).start().also { server = it }
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        val settings = SettingsStore(app)
        val userDataStore = UserDataStore(app)
        lateinit var auth: AuthRepository
        lateinit var user: UserRepository
        val handler = NetworkResponseHandler(app, Provider { user }, Provider { auth })
        auth = AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), userDataStore, Provider { user }, handler, Provider { System.currentTimeMillis() })
        user = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), userDataStore, auth, handler, Provider { null })
        val config = AppModule.provideConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), settings, variation,
        )
        lateinit var analytics: OneAnalytics
        val plugins = AppModule.providePluginLoader(
            app, config, AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), auth, handler),
            AppModule.providePlaybackRepository(AppModule.providePlaybackApi(factory), auth, handler), settings,
            Provider { analytics }, Provider { null },
        )
        analytics = OneAnalytics(settings, plugins, config)
        return BootstrapViewModel(app, config, user, analytics, settings, userDataStore, plugins)
    }

    /** Runs the main looper until the start leaves LOADING. */
    private fun await(vm: BootstrapViewModel): BootstrapViewModel.State {
        val seen = vm.state().value
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.state().value
            if (state != null && state != BootstrapViewModel.State.LOADING && state != seen) return state
            Thread.sleep(20)
        }
        return vm.state().value!!
    }
}
