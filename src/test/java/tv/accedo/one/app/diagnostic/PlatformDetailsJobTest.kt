package tv.accedo.one.app.diagnostic

import android.net.Uri
import android.os.Build
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.shownTexts
import testhost.waitFor

/** The diagnostic/about deeplink opens the platform details screen with the device's details. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlatformDetailsJobTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun aboutDeeplinkShowsThePlatformDetails() {
        host.serve()
        val activity = host.launch(Uri.parse("https://one.example.com/diagnostic/about"))
        val details = waitFor(60, { shownTexts(activity).toString() }) {
            shownTexts(activity).firstOrNull { it.contains("\"hardware\"") }
        }
        assertTrue(details, details.contains(Build.VERSION.RELEASE) && details.contains("\"os\""))
    }
}
