/*
 * Checks that StillWatchingController, hosted in a plain fragment, shows its dialog only after the
 * live inactivity threshold and calls onExpired once when the dialog goes unanswered.
 * configWithLiveStillWatching builds a ConfigRepository from AppModule providers, overriding only
 * getConfig to return a fixed OneConfig with live still-watching enabled. The test advances
 * Robolectric's main-looper clock to step across each deadline.
 */
package tv.accedo.one.app.playback

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.api.NetworkResponseHandler
import app.api.ServiceFactory
import app.di.AppModule
import app.user2.SettingsStore
import app.user3.AuthRepository
import app.user3.ConfigRepository
import app.user3.UserRepository
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.accedo.one.app.R
import tv.accedo.one.app.dialogs.OneStillWatchingDialogFragment
import tv.accedo.one.app.playback.features.StillWatchingController
import tv.accedo.one.core.model.config.FeatureConfig
import tv.accedo.one.core.model.config.OneConfig

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackFeatureRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** A config repository that answers with the given still-watching settings for live playback. */
    private fun configWithLiveStillWatching(threshold: String): ConfigRepository {
        val variation = AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app))
        val factory = AppModule.provideServiceFactory(
            AppModule.provideConverterFactory(AppModule.providePageParser(app)), variation, OkHttpClient(),
        )
        // Left unassigned; reading either through its Provider throws
        // UninitializedPropertyAccessException.
        lateinit var auth: AuthRepository
        lateinit var user: UserRepository
        val handler = NetworkResponseHandler(app, Provider { user }, Provider { auth })
        val config = OneConfig(
            featureConfig = FeatureConfig(
                playback = FeatureConfig.Playback(stillWatchingLive = FeatureConfig.Playback.StillWatching(true, threshold)),
            ),
        )
        return object : ConfigRepository(
            app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), SettingsStore(app), variation, "en",
        ) {
            override fun getConfig() = config
        }
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    @Test
    fun `live playback asks if the viewer is still watching after the inactivity threshold and ends unanswered 30 s later`() {
        // Empties ServiceFactory.resolvedBaseUrls, shared across tests, before a service factory
        // is built.
        ServiceFactory.resolvedBaseUrls.clear()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        // Gives the controller a fragment with a view and a child fragment manager in which to
        // show the dialog.
        val screen = Fragment(android.R.layout.simple_list_item_1)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val controller = StillWatchingController(configWithLiveStillWatching("60s"), screen)
        // Counts onExpired calls, so a second expiry would show up as 2.
        var ended = 0
        controller.onExpired = { ended++ }

        controller.startMonitoring()
        // With a "60s" threshold, 59 s must show no dialog and 61 s one, bracketing the 60 s mark.
        idle(59)
        assertNull(screen.childFragmentManager.fragments.firstOrNull { it is OneStillWatchingDialogFragment })
        idle(2)
        assertNotNull(screen.childFragmentManager.fragments.firstOrNull { it is OneStillWatchingDialogFragment })
        assertEquals(0, ended)

        // 30 more seconds brings the total to 91 s, 30 s after the 61 s check, so onExpired has
        // fired exactly once and no dialog stays visible.
        idle(30)
        assertEquals(1, ended)
        assertNull(screen.childFragmentManager.fragments.firstOrNull { it is OneStillWatchingDialogFragment && it.isVisible })
    }
}
