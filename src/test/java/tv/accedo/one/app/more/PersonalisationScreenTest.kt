/*
 * Drives the app under Robolectric against a StubServer to check the personalisation dialog two
 * ways: opened from a More menu item added to the served config, and shown at launch for a user
 * flagged to be prompted. Both tests seed the preference form on the server-side user before
 * signIn and launch. Every step waits through waitFor, which re-checks until the view or state
 * appears; the seen lambdas supply the visible texts for the failure message.
 */
package tv.accedo.one.app.more

import android.widget.TextView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import stub.server.StubServer
import testhost.AppHost
import testhost.clearStaleUiContextPost
import testhost.click
import testhost.findText
import testhost.overlappingTexts
import testhost.shownTexts
import testhost.waitFor
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment

/** The More item for content preferences opens the personalisation dialog, whose choice is saved for the user. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PersonalisationScreenTest {
    private val host = AppHost()

    @Before
    fun setUp() = clearStaleUiContextPost()

    @After
    fun tearDown() = host.stop()

    /** The stand-in serves the stored preferences only; the form the app reads is seeded here. */
    private fun seedForm(server: StubServer) {
        // Replaces the user's whole preferences object with a form holding one multi_select field,
        // genres, with the values drama and news; the !! fails at once if the server has no such
        // user.
        server.state.user("user@example.com")!!.preferences = Json.parseToJsonElement(
            """{"display":[{"key":"genres","variant":"multi_select","label":"Genres","values":[{"value":"drama","label":"Drama"},{"value":"news","label":"News"}]}]}""",
        ).jsonObject
    }

    @Test
    fun thePreferencesItemOpensTheDialogAndSavesTheChoice() {
        // replaceFirst puts a button with kind PERSONALIZATION_PREFERENCES at the head of the
        // "more" array; if the config lacks the text "more": [ it is served unchanged and the
        // Preferences item is never found.
        val server = host.serve { config ->
            config.replaceFirst("\"more\": [", "\"more\": [{\"key\": \"prefs\", \"title\": \"Preferences\", \"type\": \"button\", \"action\": {\"kind\": \"PERSONALIZATION_PREFERENCES\"}},")
        }
        seedForm(server)
        host.signIn()
        val activity = host.launch()
        click(waitFor { findText(activity.window.decorView, "More") })
        click(waitFor(seen = { shownTexts(activity).toString() }) { findText(activity.window.decorView, "Preferences") })
        // Waits until the first PersonalisationDialogFragment has a view, and uses that view for
        // the later lookups.
        val dialog = waitFor { activity.supportFragmentManager.fragments.filterIsInstance<PersonalisationDialogFragment>().firstOrNull()?.view }
        click(waitFor(seen = { shownTexts(dialog).toString() }) { findText(dialog, "News") })
        // An empty list means no two shown texts in the dialog overlap.
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(dialog.rootView))
        // the chosen genre looks apart from the other
        assertNotEquals(findText(dialog, "Drama")!!.background?.current?.javaClass, findText(dialog, "News")!!.background?.current?.javaClass)
        click(findText(dialog, "Save")!!)
        // Saving reaches the server asynchronously, so the test waits until the stored genres
        // mention news before the exact check that only news was stored.
        waitFor { server.state.user("user@example.com")!!.preferences["genres"]?.toString()?.takeIf { "news" in it } }
        assertEquals("[\"news\"]", server.state.user("user@example.com")!!.preferences["genres"].toString())
    }

    @Test
    fun aUserAskedForPreferencesGetsTheDialogAtTheStartAndClosingItGoesOn() {
        val server = host.serve()
        seedForm(server)
        // With promptPreferences set, the dialog opens at launch without any menu click.
        server.state.user("user@example.com")!!.promptPreferences = true
        host.signIn()
        val activity = host.launch()
        val dialog = waitFor { activity.supportFragmentManager.fragments.filterIsInstance<PersonalisationDialogFragment>().firstOrNull()?.view }
        click(waitFor(seen = { shownTexts(dialog).toString() }) { findText(dialog, "Close") })
        // Passes once Mountain Morning is among the activity's shown texts after the dialog is
        // closed.
        waitFor(seen = { shownTexts(activity).toString() }) { shownTexts(activity).takeIf { "Mountain Morning" in it } }
    }
}
