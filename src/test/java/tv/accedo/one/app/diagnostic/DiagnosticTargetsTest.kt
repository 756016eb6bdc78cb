/*
 * Checks two things with Robolectric. DiagnosticBaseFragment.forTarget maps each of three
 * diagnostic destinations to its own fragment type and gives null for a target outside them.
 * DeeplinkTestFragment, hosted in a bare FragmentActivity, puts an error on its link field when
 * the entered link resolves to no activity.
 */
package tv.accedo.one.app.diagnostic

import android.app.Application
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import diagnostics.DiagnosticBaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.accedo.one.core.model.OneActionNavigateInternal.Destination

/**
 * The diagnostic deeplink targets open their screens; other targets are not diagnostics. The deeplink
 * tester reports a link that no screen of the app opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticTargetsTest {
    @Test
    fun targetsOpenTheirScreens() {
        assertTrue(DiagnosticBaseFragment.forTarget(Destination.DIAGNOSTIC) is DiagnosticDialogFragment)
        assertTrue(DiagnosticBaseFragment.forTarget(Destination.DIAGNOSTIC_PLATFORM_DETAILS) is PlatformDetailsFragment)
        assertTrue(DiagnosticBaseFragment.forTarget(Destination.DIAGNOSTIC_DEEPLINK_TEST) is DeeplinkTestFragment)
        assertNull(DiagnosticBaseFragment.forTarget("FAVORITES"))
    }

    @Test
    fun aDeeplinkThatNoScreenOpensIsReportedOnItsField() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // checkActivities(true) makes the shadow application fail an intent that no activity
        // resolves, as a device does, instead of just recording it as started.
        shadowOf(activity.application).checkActivities(true)
        val fragment = DeeplinkTestFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The casts assume the fragment's layout: the root's first child is a column holding the
        // link field first and its button second. A change to that layout breaks these lookups.
        val column = (fragment.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        val link = column.getChildAt(0) as EditText
        link.setText("nowhere://at-all")
        (column.getChildAt(1) as Button).performClick()
        assertEquals("No screen of the app opens this link.", link.error?.toString())
    }
}
