package tv.accedo.one.app.bootstrap

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationBarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.idle
import testhost.overlappingTexts
import testhost.waitFor
import tv.accedo.one.app.R

/**
 * The app licence check at the start: with the config's licence feature on, the launcher runs the
 * licence plugin (the stand-in for the licence server, which always refuses) and stops on its error.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LicenceGateTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun aRefusedLicenceStopsTheStartOnItsDialog() {
        val licence = """"features": { "appLicense": [{ "enabled": true, "key": "standin" }],"""
        host.serve { it.replace("\"features\": {", licence) }
        val activity = host.launch()
        // BootstrapActivity shows APP_LICENSE_INVALID_ERROR's dialog under this tag
        val dialog = waitFor { activity.supportFragmentManager.findFragmentByTag("TAG_FORCE_UPDATE") as? DialogFragment }
        assertEquals(BootstrapViewModel.State.APP_LICENSE_INVALID_ERROR, ViewModelProvider(activity)[BootstrapViewModel::class.java].state().value)
        // the start goes no further: no menu tabs, the splash stays under the dialog
        idle(1000)
        val tabs = (activity.findViewById<View>(R.id.navigation_view) as? NavigationBarView)?.menu
        assertEquals(0, tabs?.size() ?: 0)
        assertTrue(activity.findViewById<View>(R.id.splash).isShown)
        assertEquals(dialog, activity.supportFragmentManager.findFragmentByTag("TAG_FORCE_UPDATE"))
        // the dialog's icon, title, message and button one under another
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(dialog.requireDialog().window!!.decorView))
    }
}
