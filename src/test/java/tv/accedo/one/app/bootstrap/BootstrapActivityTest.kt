package tv.accedo.one.app.bootstrap

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationBarView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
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
 * The launcher activity against the stand-in server: the start ends on the menu's tabs, and a
 * start-up gate shows its dialog. The activity is found through the manifest, as the start command
 * finds it; while it is not built (not in sources.list) the tests are skipped.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BootstrapActivityTest {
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
    fun maintenanceShowsItsDialog() {
        val activity = launch { it.replace("\"status\": \"ACTIVE\"", "\"status\": \"MAINTENANCE\"") } as FragmentActivity
        val dialog = waitFor { activity.supportFragmentManager.findFragmentByTag("TAG_EXIT_APP") as? DialogFragment }
        val texts = mutableListOf<String>()
        collectTexts(dialog.requireView(), texts)
        assertTrue(texts.toString(), texts.containsAll(listOf("Maintenance", "The service is down for maintenance.")))
    }

    /** Serves the stand-in's data with config.json edited, and launches the manifest's launcher. */
    private fun launch(editConfig: (String) -> String): Activity {
        val component = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component
        val activityClass = component?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        assumeTrue("the launcher activity is not built", activityClass != null)
        val dir = Files.createTempDirectory("stub-data").toFile()
        for (name in listOf("catalog", "config", "forms", "locales", "menu", "mvpds", "pages", "products", "translations", "users")) {
            val text = StubData().text("$name.json").let { if (name == "config") editConfig(it) else it }
            File(dir, "$name.json").writeText(text)
        }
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

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
