/*
 * Drives BootstrapViewModel directly, with no activity, and checks which start-up state it settles
 * on when one config rule is changed. Each test serves config.json with a single text edit, builds
 * the view model from Repositories, then calls await, which pumps the main looper until a new
 * state other than LOADING appears. setUp fixes the app's versionName at 1.2.0, so every
 * forceUpdate rule is compared against that version.
 */
package tv.accedo.one.app.bootstrap

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.DeviceSetup
import testhost.Repositories

/**
 * The start-up gates of BootstrapViewModel, against the stand-in server with one config value
 * changed per rule.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootstrapGatesTest {
    private val host = AppHost()
    private val app get() = host.app

    @Before
    fun setUp() {
        DeviceSetup.prepare(app)
        // The forceUpdate test relies on this value: a required 1.3.0 is above 1.2.0, and a
        // required 1.2.0 is equal to it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun maintenanceStopsTheStart() {
        assertEquals(BootstrapViewModel.State.MAINTENANCE_MODE_ERROR, startWith { it.replace("\"status\": \"ACTIVE\"", "\"status\": \"MAINTENANCE\"") })
    }

    @Test
    fun anOlderVersionThanTheRequiredOneMustUpdate() {
        val rule = """"forceUpdate":[{"enabled":true,"key":"android","properties":{"minimumRequiredAppVersion":"1.3.0","minimumRequiredOSVersion":0}}]"""
        assertEquals(BootstrapViewModel.State.UPDATE_REQUIRED_ERROR, startWith { it.replace("\"forceUpdate\": []", rule) })
        // An installed version equal to the minimum counts as meeting it, so the start completes.
        val met = rule.replace("1.3.0", "1.2.0")
        assertEquals(BootstrapViewModel.State.COLD_BOOT_COMPLETED, startWith { it.replace("\"forceUpdate\": []", met) })
    }

    @Test
    fun termsShownAtStartWaitForAcceptance() {
        // The regex moves the terms' display location from registration to appStart, so the terms
        // gate applies during the start.
        val vm = start { it.replace(Regex("\"displayLocations\": \\[\\s*\"registration\"\\s*]"), "\"displayLocations\": [\"appStart\"]") }
        assertEquals(BootstrapViewModel.State.TERMS_NOT_ACCEPTED, await(vm))
        // The second await compares against TERMS_NOT_ACCEPTED as the state it last saw, so it
        // waits for the state that follows acceptance.
        vm.onTermsAccepted()
        assertEquals(BootstrapViewModel.State.COLD_BOOT_COMPLETED, await(vm))
    }

    private fun startWith(edit: (String) -> String): BootstrapViewModel.State = await(start(edit))

    /** Serves the stand-in's data with config.json edited, and starts a view model against it. */
    private fun start(edit: (String) -> String): BootstrapViewModel {
        host.serve(edit)
        val repos = Repositories(app)
        return with(repos) { BootstrapViewModel(app, config, users, analytics, settings, userDataStore, plugins) }
    }

    /** Runs the main looper until the start leaves LOADING. */
    private fun await(vm: BootstrapViewModel): BootstrapViewModel.State {
        // The state present when await is called is ignored, so a repeated call cannot return the
        // previous result straight away.
        val seen = vm.state().value
        // After 20 seconds the loop stops and returns whatever state is current, so a failing
        // assertion shows where the start stopped.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.state().value
            if (state != null && state != BootstrapViewModel.State.LOADING && state != seen) return state
            // The pause leaves time for background work between idles; idle alone only runs tasks
            // that are already queued.
            Thread.sleep(20)
        }
        return vm.state().value!!
    }
}
