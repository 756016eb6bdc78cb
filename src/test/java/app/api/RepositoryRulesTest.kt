/*
 * Robolectric tests that drive the repositories from Repositories against the server AppHost runs.
 * They check the API hash path, config caching, token refresh and how HTTP errors map to
 * NetworkErrorCodes. An OkHttp interceptor records every request path, and the clock is a mutable
 * field, so tests can check which paths were hit and jump time forward. setUp sets the apiHash
 * property and starts the server, and tearDown reverses both.
 */
package app.api

import android.app.Application
import kotlinx.coroutines.runBlocking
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
import testhost.AppHost
import testhost.Repositories
import tv.accedo.one.core.network.NetworkErrorCodes

/**
 * The repositories over their real APIs, built by AppModule, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoryRulesTest {
    private val host = AppHost()
    private val server get() = host.server!!
    private val requested = mutableListOf<String>()
    /**
     * Passed into Repositories as a lambda, so moving now forward changes the time the
     * repositories see without rebuilding them.
     */
    private var now = System.currentTimeMillis()
    /**
     * Records the encoded path before the request proceeds, so requests that fail are recorded
     * too.
     */
    private val okHttp = OkHttpClient.Builder().addInterceptor { chain ->
        requested += chain.request().url.encodedPath
        chain.proceed(chain.request())
    }.build()
    /**
     * Lazy, so the repositories are built on first use inside a test, after setUp has started the
     * server.
     */
    private val repos by lazy { Repositories(host.app, okHttp, now = { now }) }
    private val serviceVariation get() = repos.variation
    private val configRepository get() = repos.config
    private val authRepository get() = repos.auth
    private val userRepository get() = repos.users
    private val contentRepository get() = repos.content

    @Before
    fun setUp() {
        // Gives an initial hash, which the first test expects bootstrap to replace with v1.
        System.setProperty("app.api.apiHash", "initial")
        host.serve()
    }

    @After
    fun tearDown() {
        host.stop()
        System.clearProperty("app.api.apiHash")
    }

    @Test
    fun `after bootstrap every call goes to the path hash the server handed out`() = runBlocking {
        configRepository.refreshBootstrapWithRetry()
        // Clearing the list limits the check to requests made after bootstrap. single() also fails
        // if the locale refresh made more than one request.
        requested.clear()
        configRepository.refreshLocalesWithRetry()
        assertEquals("v1", serviceVariation.getApiHash())
        assertEquals("/org/v1/i18n/locales", requested.single())
    }

    @Test
    fun `a failing server gives the cached config`() = runBlocking {
        assertTrue(configRepository.refreshConfigWithRetry() is ApiResult.Success)
        // The next config request fails with 500, so the second refresh must be served from what
        // the first refresh cached.
        server.state.failNext("config", 500)
        assertTrue(configRepository.refreshConfigWithRetry() is ApiResult.Success)
    }

    @Test
    fun `a 403 is not answered from the cache`() = runBlocking {
        configRepository.refreshConfigWithRetry()
        // Unlike the 500 case, this 403 must surface as a geo-block failure even though a cached
        // config exists.
        server.state.failNext("config", 403, mapOf("X-Forbidden-Reason" to "location"))
        val result = configRepository.refreshConfigWithRetry()
        assertEquals(NetworkErrorCodes.GEO_BLOCKED, (result as ApiResult.Failure).errorCode)
    }

    @Test
    fun `an expired token is refreshed before the call`() = runBlocking {
        repos.login()
        val token = authRepository.getAccessToken()
        // Moves the clock a year ahead, so the stored token counts as expired and the next
        // getAccessToken must fetch a new one.
        now += 365L * 24 * 3600_000L
        val refreshed = authRepository.getAccessToken()
        assertNotEquals(token, refreshed)
        assertTrue(userRepository.getProfile() is ApiResult.Success)
    }

    /**
     * Gets a token before arming the failure, so the item request runs authenticated and the
     * injected status is its only error.
     */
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
        // The x-access-restricted header on its own also maps to geo-blocking.
        assertEquals(NetworkErrorCodes.GEO_BLOCKED, errorFor(403, mapOf("x-access-restricted" to "true")))
    }

    @Test
    fun `404, 409 and 412 map to their codes`() {
        // Each status maps to its own code without needing any header.
        assertEquals(NetworkErrorCodes.NOT_FOUND, errorFor(404))
        assertEquals(NetworkErrorCodes.CONFLICT, errorFor(409))
        assertEquals(NetworkErrorCodes.PRECONDITION_FAILED, errorFor(412))
    }
}
