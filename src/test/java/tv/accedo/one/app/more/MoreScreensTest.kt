package tv.accedo.one.app.more

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ProgressDialogBinding
import app.user2.SettingsStore
import com.google.android.gms.analytics.GoogleAnalytics
import java.security.Permission
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import testhost.AppHost
import testhost.DeviceSetup
import testhost.clearStaleUiContextPost
import testhost.click
import testhost.findShown
import testhost.findText
import testhost.idle
import testhost.overlappingTexts
import testhost.shownTexts
import testhost.waitFor
import tv.accedo.one.app.R
import tv.accedo.one.app.bootstrap.LargeScreensTest
import tv.accedo.one.app.authentication.pages.deleteuser.DeleteUserFragment
import tv.accedo.one.app.bootstrap.BootstrapViewModel
import tv.accedo.one.core.databinding.GlobalBindingContext

/** The More tab of the launcher: its list, deleting the account, and a language change that restarts the app in the new language. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MoreScreensTest {
    private val host = AppHost()

    @Before
    fun setUp() {
        clearStaleUiContextPost()
        // the analytics stand-in is one per JVM; an earlier test may have left it opted out
        GoogleAnalytics.getInstance(host.app).setAppOptOut(false)
    }

    @After
    fun tearDown() {
        host.stop()
        // the translations of the chosen language stay in the app-wide context otherwise
        GlobalBindingContext.current.variables.remove("translations")
        GoogleAnalytics.getInstance(host.app).setAppOptOut(false)
    }

    /** Launches the app and opens the More tab, as a user does. */
    private fun openMore(host: AppHost): FragmentActivity {
        val activity = host.launch()
        click(waitFor { findText(activity.window.decorView, "More") })
        waitFor(seen = { shownTexts(activity).toString() }) { shownTexts(activity).takeIf { "Language" in it } }
        return activity
    }

    @Test
    fun theMoreTabListsTheMoreItems() {
        host.serve()
        val activity = openMore(host)
        val texts = shownTexts(activity)
        // config.json's more list for a guest: the account sub-list, the locale select with locales.json's languages
        assertTrue(texts.toString(), texts.containsAll(listOf("Account", "English", "Deutsch", "Language")))
        // the language choice's title above its options
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(activity.window.decorView))
        // and the terms, further down the list
        waitFor(seen = { shownTexts(activity).toString() }) {
            findText(activity.window.decorView, "Terms and conditions")
                ?: null.also { findShown(activity.window.decorView) { it is RecyclerView }?.scrollBy(0, 200) }
        }
    }

    /** Job 12: a signed-in user deletes the account from More; the tabs are rebuilt for a guest and More opens again. */
    @Test
    fun deletingTheAccountSignsOutAndTheMoreTabOpensAgain() {
        host.serve()
        host.signIn()
        val activity = openMore(host)
        click(findText(activity.window.decorView, "Account")!!)
        click(waitFor { findText(activity.window.decorView, "Delete account") })
        val confirm = waitFor { activity.supportFragmentManager.fragments.filterIsInstance<DeleteUserFragment>().firstOrNull()?.view }
        click(ProgressDialogBinding.bind(confirm).secondButton)
        // signed out: the user is gone from the server and the tabs are a guest's (no Favourites)
        waitFor { Unit.takeIf { host.server!!.state.user("user@example.com") == null && findText(activity.window.decorView, "Favourites") == null } }
        click(waitFor { findText(activity.window.decorView, "More") })
        waitFor(seen = { shownTexts(activity).toString() }) { shownTexts(activity).takeIf { "Account" in it && "Delete account" !in it } }
    }

    /** On a TV, More's two panes open the first item's content (the account items) by themselves; no start shows a dialog, a guest's or a signed-in user's. */
    @Test
    fun onATvMoreOpensTheAccountItemsAndNoDialogShows() {
        DeviceSetup.screen(host.app, LargeScreensTest.TV)
        host.serve()
        val activity = host.launch()
        for ((user, item) in listOf(null to "Sign in", "user@example.com" to "Log out")) {
            user?.let { host.signIn(it) }
            click(waitFor { findText(activity.window.decorView, "More") })
            waitFor(seen = { shownTexts(activity).toString() }) { activity.findViewById<View>(R.id.right_container).takeIf { item in shownTexts(it) } }
            idle(500)
            assertTrue(activity.supportFragmentManager.fragments.none { it is DialogFragment } && ShadowDialog.getShownDialogs().none { it.isShowing })
        }
    }

    @Test
    fun theConsentItemShowsTheConsentScreenAndAnOptOutStopsAnalytics() {
        host.serve { config ->
            config.replace("\"consentManagement\": []", "\"consentManagement\": [{\"key\": \"one\", \"enabled\": true}]")
                .replace("\"analytics\": []", "\"analytics\": [{\"key\": \"google\", \"enabled\": true, \"properties\": {\"trackingID\": \"UA-MORE\"}}]")
                .replaceFirst("\"more\": [", "\"more\": [{\"key\": \"privacy\", \"title\": \"Privacy\", \"type\": \"button\", \"action\": {\"kind\": \"openPrivacyLawSettings\"}},")
        }
        val activity = openMore(host)
        assertFalse(GoogleAnalytics.getInstance(host.app).appOptOut)
        click(findText(activity.window.decorView, "Privacy")!!)
        // the consent plugin's screen: the CCPA choice
        val dialog = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        val optOut = waitFor { findText(dialog.listView, "Do not sell") }
        dialog.listView.performItemClick(optOut, 1, 1)
        // the analytics plugin gets the choice and stops collecting
        waitFor { GoogleAnalytics.getInstance(host.app).appOptOut.takeIf { it } }
    }

    @Test
    fun choosingAnotherLanguageSavesItAndRestartsTheAppInIt() {
        host.serve()
        val activity = openMore(host)
        findShown(activity.window.decorView) { it is RadioButton && it.text == "Deutsch" }!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("de", SettingsStore(host.app).getPreferredLanguage())

        // the restart ends the process after starting the launcher; the end is refused here
        val blockExit = object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        System.setSecurityManager(blockExit)
        val exit = try {
            runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) }.exceptionOrNull()
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue("$exit", exit is SecurityException)
        val restart = shadowOf(host.app).nextStartedActivity
        assertEquals(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!.component, restart.component)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // a new process starts cold; this one keeps the start's once-per-process flag, cleared here
        BootstrapViewModel::class.java.getDeclaredField("booted").apply { isAccessible = true }.setBoolean(null, false)
        // the launcher started again shows the German translations (translations.json)
        val restarted = openMore(host)
        click(findText(restarted.window.decorView, "Account")!!)
        waitFor(seen = { shownTexts(restarted).toString() }) { shownTexts(restarted).takeIf { "Anmelden" in it } }
    }
}
