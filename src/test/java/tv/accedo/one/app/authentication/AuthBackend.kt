package tv.accedo.one.app.authentication

import android.app.Application
import android.os.Looper
import app.di.AppModule
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import testhost.AppHost
import testhost.Repositories
import java.time.Duration

/** The sign-in repositories as AppModule builds them (testhost.Repositories), against the stand-in server. */
class AuthBackend(val app: Application) {
    private val host = AppHost()
    val server: StubServer = host.serve()
    private val repos = Repositories(app)
    val userDataStore get() = repos.userDataStore
    val authRepository get() = repos.auth
    val userRepository get() = repos.users
    val authUiRepository by lazy { AppModule.provideAuthUiRepository(AppModule.provideAuthApi(repos.factory), repos.handler) }
    val tveAuthRepository by lazy { AppModule.provideTveAuthRepository(AppModule.provideAuthApi(repos.factory), repos.handler, userDataStore) }

    /** Runs the main looper (and its delayed tasks up to [step] ahead) until [done] or ten seconds pass. */
    fun awaitMain(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    fun stop() = host.stop()
}
