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
import testhost.click
import testhost.findText
import testhost.navHost
import testhost.shownTexts
import testhost.waitFor

/** The diagnostic deeplinks: about opens the platform details screen with the device's details, the menu opens its screens. */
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

    /** The diagnostic deeplink's menu opens the screen of a button: the IAP test lists the store's product catalogue. */
    @Test
    fun theDiagnosticMenuOpensTheIapTest() {
        host.serve()
        val activity = host.launch(Uri.parse("https://one.example.com/diagnostic"))
        val menu = waitFor(60) { navHost(activity)?.childFragmentManager?.fragments?.filterIsInstance<DiagnosticDialogFragment>()?.firstOrNull()?.view }
        click(findText(menu, "iap test")!!)
        waitFor(seen = { shownTexts(activity).toString() }) { shownTexts(activity).firstOrNull { it.startsWith("ProductCatalog(") } }
    }
}
