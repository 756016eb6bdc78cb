package tv.accedo.one.app.user

import android.app.Application
import android.os.Looper
import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.user.UserAssetsViewModel
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.UserRepository
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer
import testhost.DeviceSetup

/** The favourites screen's page comes from the config's FAVORITES page, and its feed lists the user's favourites. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserAssetsJobsTest {
    private val server = StubServer(0).start()
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }

    @Test
    fun `the favourites page lists the user's favourite`() = runBlocking {
        DeviceSetup.prepare(app)
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val parser = AppModule.providePageParser(app)
        val factory = AppModule.provideServiceFactory(AppModule.provideConverterFactory(parser), variation, OkHttpClient())
        val store = UserDataStore(app)
        lateinit var users: UserRepository
        lateinit var auth: AuthRepository
        val handler = NetworkResponseHandler(app, Provider { users }, Provider { auth })
        auth = AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), store, Provider { users }, handler, Provider { System.currentTimeMillis() })
        users = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), store, auth, handler, Provider { null })
        val config = AppModule.provideConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), SettingsStore(app), variation,
        )
        assertTrue(config.refreshBootstrapWithRetry() is ApiResult.Success)
        assertTrue(config.refreshConfigWithRetry() is ApiResult.Success)
        auth.login(mapOf("email" to JsonPrimitive("user@example.com"), "password" to JsonPrimitive("password")))
        assertTrue(users.addFavorite("video-1", "movie") is ApiResult.Success)

        val model = UserAssetsViewModel(app, config, AppModule.provideDynamicUiRepository(app, AppModule.providePageApi(factory), handler), parser)
        model.getPage(UserAssetsType.FAVORITES).join()
        val end = System.currentTimeMillis() + 10_000
        while (model.page.value == null && model.errors.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val feed = model.page.value!!.data.pageComponent.containerCollections.single().containers.single().data.feed
        assertTrue(feed, feed.endsWith("/user/favorites"))
        val content = AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), auth, handler)
        val items = (content.fetchFeed(feed) as ApiResult.Success).data.data
        assertEquals(listOf("video-1"), items.map { it.id })
    }
}
