package tv.accedo.one.app.authentication

import android.app.Application
import android.os.Looper
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.AuthUiRepository
import app.user3.TveAuthRepository
import app.user3.UserRepository
import javax.inject.Provider
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import testhost.DeviceSetup
import java.time.Duration

/** The sign-in repositories as AppModule builds them, against the stand-in server. */
class AuthBackend(val app: Application) {
    val server: StubServer = StubServer(0).start()
    val userDataStore: UserDataStore
    val authRepository: AuthRepository
    val authUiRepository: AuthUiRepository
    val tveAuthRepository: TveAuthRepository
    lateinit var userRepository: UserRepository

    init {
        DeviceSetup.prepare(app)
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        ServiceFactory.resolvedBaseUrls.clear()
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)),
            AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app)), OkHttpClient(),
        )
        userDataStore = UserDataStore(app)
        lateinit var auth: AuthRepository
        val handler = NetworkResponseHandler(app, Provider { userRepository }, Provider { auth })
        val authApi = AppModule.provideAuthApi(factory)
        auth = AppModule.provideAuthRepository(authApi, userDataStore, Provider { userRepository }, handler,
            Provider { System.currentTimeMillis() })
        authRepository = auth
        userRepository = AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), userDataStore, auth,
            handler, Provider { null })
        authUiRepository = AppModule.provideAuthUiRepository(authApi, handler)
        tveAuthRepository = AppModule.provideTveAuthRepository(authApi, handler, userDataStore)
    }

    /** Runs the main looper (and its delayed tasks up to [step] ahead) until [done] or ten seconds pass. */
    fun awaitMain(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    fun stop() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }
}
