package tv.accedo.one.app.bootstrap

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationBarView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubData
import stub.server.StubServer
import testhost.DeviceSetup
import tv.accedo.one.app.R

/**
 * The app licence check at the start: with the config's licence feature on, the launcher runs the
 * licence plugin (the stand-in for the licence server, which always refuses) and stops on its error.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LicenceGateTest {
    // the Application reads the device id in onCreate, so it is set before the app is made
    private val app: Application by lazy {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        RuntimeEnvironment.getApplication()
    }
    private var server: StubServer? = null

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("app.api.baseUrl")
    }

    @Test
    fun aRefusedLicenceStopsTheStartOnItsDialog() {
        val licence = """"features": { "appLicense": [{ "enabled": true, "key": "standin" }],"""
        val activity = launch { it.replace("\"features\": {", licence) } as FragmentActivity
        // BootstrapActivity shows APP_LICENSE_INVALID_ERROR's dialog under this tag
        val dialog = waitFor { activity.supportFragmentManager.findFragmentByTag("TAG_FORCE_UPDATE") as? DialogFragment }
        assertEquals(BootstrapViewModel.State.APP_LICENSE_INVALID_ERROR, ViewModelProvider(activity)[BootstrapViewModel::class.java].state().value)
        // the start goes no further: no menu tabs, the splash stays under the dialog
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val tabs = (activity.findViewById<View>(R.id.navigation_view) as? NavigationBarView)?.menu
        assertEquals(0, tabs?.size() ?: 0)
        assertTrue(activity.findViewById<View>(R.id.splash).isShown)
        assertEquals(dialog, activity.supportFragmentManager.findFragmentByTag("TAG_FORCE_UPDATE"))
    }

    /** Serves the stand-in's data with config.json edited, and launches the manifest's launcher. */
    private fun launch(editConfig: (String) -> String): Activity {
        val component = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
        val activityClass = component?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            val text = StubData().text("$name.json").let { if (name == "config") editConfig(it) else it }
            File(dir, "$name.json").writeText(text)
        }
        server?.stop()
        val server = StubServer(0, StubData(dir)).start().also { server = it }
        System.setProperty("app.api.baseUrl", server.baseUrlTemplate)
        DeviceSetup.prepare(app)
        val intent = Intent(Intent.ACTION_MAIN).setComponent(component).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(activityClass!!.asSubclass(Activity::class.java), intent).setup().get()
    }

    /** Runs the main looper (the start's calls run on real threads) until [probe] gives a value. */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return probe() ?: throw AssertionError("not seen within 20 s")
    }
}
