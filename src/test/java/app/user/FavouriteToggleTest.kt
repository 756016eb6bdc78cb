package app.user

import android.app.Application
import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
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
import org.robolectric.annotation.Config
import stub.server.StubServer
import testhost.DeviceSetup

/** Adding a favourite stores it on the server and in the user's ids; removing takes it out of both. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavouriteToggleTest {
    private val server = StubServer(0).start()
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }

    @Test
    fun addThenRemoveFavourite() = runBlocking {
        DeviceSetup.prepare(app)
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        val store = UserDataStore(app)
        lateinit var users: UserRepository
        lateinit var auth: AuthRepository
        val handler = NetworkResponseHandler(app, Provider { users }, Provider { auth })
        auth = AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), store, Provider { users }, handler, Provider { System.currentTimeMillis() })
        users = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), store, auth, handler, Provider { null })
        auth.login(mapOf("email" to JsonPrimitive("user@example.com"), "password" to JsonPrimitive("password")))

        assertTrue(users.addFavorite("video-1", "movie") is ApiResult.Success)
        assertTrue("video-1" in store.getUserData().favoriteItemIds)
        assertTrue(users.removeFavorite("video-1", "movie") is ApiResult.Success)
        assertEquals(false, "video-1" in store.getUserData().favoriteItemIds)
    }
}
