package tv.accedo.one.app.diagnostic

import android.app.Application
import diagnostics.DiagnosticBaseFragment
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.accedo.one.core.model.OneActionNavigateInternal.Destination

/** The diagnostic deeplink targets open their screens; other targets are not diagnostics. */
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
}
