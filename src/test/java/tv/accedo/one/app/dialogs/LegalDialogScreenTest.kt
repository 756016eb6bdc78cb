/*
 * Drives the legal terms dialog through AppHost, with the served config rewritten for each test.
 * One test shows the terms at app start and accepts them. It then checks the stored version and
 * that the start goes on to the home content. The other test opens the terms from their deeplink
 * inside the nav host, where the accept and cancel buttons are hidden.
 */
package tv.accedo.one.app.dialogs

import android.net.Uri
import android.view.View
import app.user2.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.clearStaleUiContextPost
import testhost.click
import testhost.findText
import testhost.navHost
import testhost.overlappingTexts
import testhost.shownTexts
import testhost.waitFor
import tv.accedo.one.app.R

/** The terms and conditions of the config's legal section, at the start and through their deeplink. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LegalDialogScreenTest {
    private val host = AppHost()

    @Before
    fun setUp() = clearStaleUiContextPost()

    @After
    fun tearDown() = host.stop()

    /** The stand-in's terms (markdown), shown at the start (displayLocations appStart) or not. */
    private fun serveTerms(atStart: Boolean) = host.serve { config ->
        config.replace("\"version\": \"1\"", "\"version\": \"1\", \"title\": \"Terms\"")
            .let { if (atStart) it.replace(Regex("\"displayLocations\": \\[\\s*\"registration\"\\s*]"), "\"displayLocations\": [\"appStart\"]") else it }
    }

    @Test
    fun termsAtTheStartAreAcceptedAndTheStartGoesOn() {
        // With atStart, a displayLocations list holding only "registration" becomes ["appStart"].
        // The regex allows any whitespace inside the brackets. If the pattern is absent, that part
        // of the config is served unchanged. The title is added after version "1" in both cases.
        serveTerms(atStart = true)
        val activity = host.launch()
        // The start dialog is found in the activity's own fragment manager, not in the nav host's
        // child fragments as in the deeplink case.
        val dialog = waitFor { activity.supportFragmentManager.fragments.filterIsInstance<OneLegalDialogFragment>().firstOrNull() }
        waitFor(seen = { shownTexts(dialog.requireView()).toString() }) { findText(dialog.requireView(), "These are the stand-in terms. Be kind to the other viewers.") }
        // title and close button, the text, then the cancel and accept buttons
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(dialog.requireDialog().window!!.decorView))
        click(findText(dialog.requireView(), "Accept")!!)
        // Accepting stores the served version string "1", the same text the config rewrite anchors
        // on.
        assertEquals("1", SettingsStore(host.app).getLegalTermsVersion())
        // "Mountain Morning" on screen shows that the start went on past the dialog.
        waitFor(seen = { shownTexts(activity).toString() }) { shownTexts(activity).takeIf { "Mountain Morning" in it } }
    }

    @Test
    fun theTermsDeeplinkShowsTheTerms() {
        serveTerms(atStart = false)
        val activity = host.launch(Uri.parse("https://one.example.com/terms-and-conditions"))
        val dialog = waitFor(seen = { shownTexts(activity).toString() }) {
            navHost(activity)?.childFragmentManager?.fragments?.filterIsInstance<OneLegalDialogFragment>()?.firstOrNull()
        }
        waitFor(seen = { shownTexts(dialog.requireView()).toString() }) { findText(dialog.requireView(), "These are the stand-in terms. Be kind to the other viewers.") }
        // read only: the close button, no cancel and accept buttons
        assertEquals(listOf(false, false), listOf(R.id.primary_button_markdown_page, R.id.secondary_button_markdown_page).map { dialog.requireView().findViewById<View>(it).isShown })
    }
}
