package app.api

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.di.AppModule
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.ConfigRepository
import app.user3.ContentRepository
import app.user3.UserRepository
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.server.StubServer
import testhost.DeviceSetup
import tv.accedo.one.core.network.NetworkErrorCodes

/**
 * The repositories over their real APIs, built by AppModule, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoryRulesTest {
    private lateinit var server: StubServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private val requested = mutableListOf<String>()
    private var now = System.currentTimeMillis()

    private lateinit var serviceVariation: ServiceVariation
    private lateinit var handler: NetworkResponseHandler
    private lateinit var configRepository: ConfigRepository
    private lateinit var authRepository: AuthRepository
    private lateinit var userRepository: UserRepository
    private lateinit var contentRepository: ContentRepository

    @Before
    fun setUp() {
        server = StubServer(0).start()
        DeviceSetup.prepare(app)
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        System.setProperty("app.api.apiHash", "initial")
        ServiceFactory.resolvedBaseUrls.clear()
        val okHttp = OkHttpClient.Builder().addInterceptor { chain ->
            requested += chain.request().url.encodedPath
            chain.proceed(chain.request())
        }.build()
        serviceVariation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), serviceVariation, okHttp,
        )
        val userDataStore = UserDataStore(app)
        handler = NetworkResponseHandler(app, Provider { userRepository }, Provider { authRepository })
        authRepository = AppModule.provideAuthRepository(
            AppModule.provideAuthApi(factory), userDataStore, Provider { userRepository }, handler, Provider { now },
        )
        userRepository = AppModule.provideUserRepository(
            app, AppModule.provideUserApi(factory), userDataStore, authRepository, handler, Provider { null },
        )
        configRepository = AppModule.provideConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app),
            SettingsStore(app), serviceVariation,
        )
        contentRepository = AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), authRepository, handler)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
        System.clearProperty("app.api.apiHash")
    }

    @Test
    fun `after bootstrap every call goes to the path hash the server handed out`() = runBlocking {
        configRepository.refreshBootstrapWithRetry()
        requested.clear()
        configRepository.refreshLocalesWithRetry()
        assertEquals("v1", serviceVariation.getApiHash())
        assertEquals("/org/v1/i18n/locales", requested.single())
    }

    @Test
    fun `a failing server gives the cached config`() = runBlocking {
        assertTrue(configRepository.refreshConfigWithRetry() is ApiResult.Success)
        server.state.failNext("config", 500)
        assertTrue(configRepository.refreshConfigWithRetry() is ApiResult.Success)
    }

    @Test
    fun `a 403 is not answered from the cache`() = runBlocking {
        configRepository.refreshConfigWithRetry()
        server.state.failNext("config", 403, mapOf("X-Forbidden-Reason" to "location"))
        val result = configRepository.refreshConfigWithRetry()
        assertEquals(NetworkErrorCodes.GEO_BLOCKED, (result as ApiResult.Failure).errorCode)
    }

    @Test
    fun `an expired token is refreshed before the call`() = runBlocking {
        authRepository.login(mapOf("email" to JsonPrimitive("user@example.com"), "password" to JsonPrimitive("password")))
        val token = authRepository.getAccessToken()
        now += 365L * 24 * 3600_000L
        val refreshed = authRepository.getAccessToken()
        assertNotEquals(token, refreshed)
        assertTrue(userRepository.getProfile() is ApiResult.Success)
    }

    private fun errorFor(status: Int, headers: Map<String, String> = emptyMap()): NetworkErrorCodes = runBlocking {
        authRepository.getAccessToken()
        server.state.failNext("catalog/item/video-1", status, headers)
        (contentRepository.getItem("video-1", "item") as ApiResult.Failure).errorCode
    }

    @Test
    fun `403 reasons map to their codes`() {
        assertEquals(NetworkErrorCodes.ENTITLEMENT_REQUIRED, errorFor(403, mapOf("X-Forbidden-Reason" to "entitlement")))
        assertEquals(NetworkErrorCodes.GEO_BLOCKED, errorFor(403, mapOf("X-Forbidden-Reason" to "location")))
        assertEquals(NetworkErrorCodes.DEVICE_CONCURRENCY, errorFor(403, mapOf("X-Forbidden-Reason" to "device-concurrency")))
        assertEquals(NetworkErrorCodes.GEO_BLOCKED, errorFor(403, mapOf("x-access-restricted" to "true")))
    }

    @Test
    fun `404, 409 and 412 map to their codes`() {
        assertEquals(NetworkErrorCodes.NOT_FOUND, errorFor(404))
        assertEquals(NetworkErrorCodes.CONFLICT, errorFor(409))
        assertEquals(NetworkErrorCodes.PRECONDITION_FAILED, errorFor(412))
    }
}
