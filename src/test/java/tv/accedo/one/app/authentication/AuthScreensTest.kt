package tv.accedo.one.app.authentication

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Parcelable
import android.text.InputType
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.extensions.showDeleteUserDialog
import app.ui.binding.FocusPanelBinding
import app.ui.binding.PlayerBottomBarBinding
import app.ui.binding.ProgressDialogBinding
import app.ui.binding.ScreenDetailBinding
import app.ui.binding.ScreenEpgBinding
import app.ui.binding.SearchResultsBinding
import tv.accedo.one.core.databinding.GlobalBindingContext
import dagger.hilt.android.EntryPointAccessors
import diagnostics.DiagnosticsEntryPoint
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import testhost.AppHost
import testhost.click
import testhost.findText
import testhost.overlappingTexts
import testhost.shownTexts
import testhost.ticked
import testhost.waitFor
import tv.accedo.one.app.customview.textinput.OneTextInputView
import tv.accedo.one.app.page.PageFragment
import tv.accedo.one.core.model.OneActionLogin

/** The sign-in jobs through their screens in AuthenticationActivity, under the app, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AuthScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and, through setUp,
     * its own server.
     */
    private val host = AppHost()
    /**
     * A getter rather than a stored value, so every use reads the host's app as it is at that
     * moment.
     */
    private val app get() = host.app
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // the bindings outlive the app of the test before; this test's app fills them again
        GlobalBindingContext.current.variables.clear()
        // Each test's assertions read this server's state (users, sessions, second-screen and
        // TV-provider codes).
        server = host.serve()
    }

    @After
    fun tearDown() = host.stop()

    /** The served config: forgot password, second-screen login, a TV-provider account and purchases enabled. */
    private fun loadConfig() = runBlocking {
        // Fetches the config directly through the diagnostics entry point and blocks until it is
        // done, for tests that open AuthenticationActivity without going through the launcher
        // first.
        EntryPointAccessors.fromApplication(app, DiagnosticsEntryPoint::class.java).configRepository().refreshConfigWithRetry()
    }

    /**
     * The start name picks the first screen; with the config loaded, the TV-provider test's
     * default LOGIN start opens TveIntegratedLoginProvidersFragment instead of LoginFragment.
     */
    private fun launch(start: String = "LOGIN") =
        Robolectric.buildActivity(AuthenticationActivity::class.java, AuthenticationActivity.createIntent(app, start)).setup().get()

    /**
     * Polls for at most 15 seconds of real time.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each round advances the main looper by 100 ms so delayed UI work runs, then sleeps
            // briefly so the network threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // done() is checked once more here, so a condition that turned true in the last round
        // still passes.
        assertTrue("timed out", done())
    }

    /**
     * The visible screen is the last fragment in the nav host's child manager; null while the nav
     * host is not yet attached.
     */
    private fun AuthenticationActivity.screen(): Fragment? =
        supportFragmentManager.findFragmentByTag("NavHostFragment")?.childFragmentManager?.fragments?.lastOrNull()

    /** The screen (named, as the auth graph names it) once it shows its view. */
    private fun AuthenticationActivity.awaitScreen(name: String): Fragment {
        // Both checks are needed because a fragment can be added before its view exists, and
        // requireView() would then throw.
        await { screen()?.javaClass?.simpleName == name && screen()!!.view != null }
        // The non-null assertion holds only after the await, which fails the test on a timeout
        // before this line is reached.
        return screen()!!
    }

    /**
     * Lazy pre-order walk of the view and all its descendants, the view itself first.
     */
    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) } ?: emptySequence())

    /**
     * Waits for an exact count of input views, since the form is built from the served config
     * after the screen appears.
     */
    private fun awaitForm(view: View, size: Int) = await { views(view).count { it is OneTextInputView } == size }

    /**
     * Takes the first input view with that key, then the first EditText inside it; a missing key
     * throws NoSuchElementException.
     */
    private fun field(view: View, key: String): EditText =
        views(views(view).filterIsInstance<OneTextInputView>().first { it.key == key }).filterIsInstance<EditText>().first()

    private fun fill(view: View, vararg values: Pair<String, String>) = values.forEach { (key, value) ->
        field(view, key).setText(value)
        // Idling after each entry runs the work the text change posts, so the button state checked
        // later reflects every filled field.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app's user store publishes its state to the screens' bindings ("user.isLoggedIn"). */
    private fun loggedIn() = GlobalBindingContext.user["isLoggedIn"] == true

    @Test
    fun `login - reached from More through registration's link, a wrong password shows the server's message, the right one signs in and closes the screen`() {
        // a guest's way from the launcher: More, its Account items, the registration item and registration's link to the login
        val main = host.launch()
        // Each label is awaited before the click, since every click opens the next list
        // asynchronously.
        for (label in listOf("More", "Account", "Create an account")) click(waitFor { findText(main.window.decorView, label) })
        // Robolectric only records the intent that More's item starts, so the test builds
        // AuthenticationActivity from it as the system would.
        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java, waitFor { shadowOf(main).nextStartedActivity }).setup().get()
        ScreenEpgBinding.bind(activity.awaitScreen("RegistrationFragment").requireView()).actionText.performClick()
        val login = activity.awaitScreen("LoginFragment")
        val b = ScreenDetailBinding.bind(login.requireView())
        // The login form has exactly two fields: email and password.
        awaitForm(b.leftPanel, 2)
        // logo, title, fields, button and links one under another
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(activity.window.decorView))

        fill(b.leftPanel, "email" to "user@example.com", "password" to "wrong")
        // The button is enabled only once the required fields hold text.
        assertTrue(b.actionButton.isEnabled)
        b.actionButton.performClick()
        // The message comes from the server's validation response and is shown inside the form
        // panel.
        await { "Wrong e-mail or password" in shownTexts(b.leftPanel) }
        assertFalse(loggedIn())

        fill(b.leftPanel, "password" to "password")
        b.actionButton.performClick()
        // A finishing activity is the signal that sign-in succeeded.
        await { activity.isFinishing }
        assertTrue(loggedIn())
    }

    @Test
    fun `register - the served form, given back with each field's own text, creates the account on the server, signs in and closes the screen`() {
        val activity = launch("REGISTER")
        val register = activity.awaitScreen("RegistrationFragment")
        val b = ScreenEpgBinding.bind(register.requireView())
        awaitForm(b.panel, 3)
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(activity.window.decorView))

        // The list order is kept so the comparison below checks each key against its own field.
        val values = listOf("firstName" to "New", "email" to "new@example.com", "password" to "secret123")
        fill(b.panel, *values.toTypedArray())
        // a plain field takes text from the keyboard
        assertEquals(InputType.TYPE_CLASS_TEXT, field(b.panel, "firstName").inputType and InputType.TYPE_MASK_CLASS)
        // the form's state, saved and given back as for a recreated screen, gives each field its own text
        val state = SparseArray<Parcelable>()
        b.panel.saveHierarchyState(state)
        b.panel.restoreHierarchyState(state)
        shadowOf(Looper.getMainLooper()).idle()
        // A field that showed another field's text after the restore would change this list and
        // fail the test.
        assertEquals(values, values.map { (key, _) -> key to field(b.panel, key).text.toString() })
        b.actionButton.performClick()
        await { activity.isFinishing }
        // The account now exists in the server's state under the new e-mail.
        assertTrue(server.state.user("new@example.com") != null)
        assertTrue(loggedIn())
    }

    @Test
    fun `forgot password - the login screen's link shows the forgot-password dialog`() {
        // the launcher's start loads the config and the translations that the screens read
        host.launch().let { home -> waitFor { ticked { findText(home.window.decorView, "Mountain Morning") } } }
        val activity = launch("WELCOME")
        // The welcome screen's secondary button leads to the login screen.
        PlayerBottomBarBinding.bind(activity.awaitScreen("AuthWelcomeFragment").requireView()).secondaryButton.performClick()
        val b = ScreenDetailBinding.bind(activity.awaitScreen("LoginFragment").requireView())
        val words = listOf("Sign in", "Forgot your password?", "No account yet? Create one", "Sign in on another device")
        // seen supplies the shown texts for the failure message if the words never all appear.
        waitFor(seen = { shownTexts(activity).toString() }) { ticked { shownTexts(activity).takeIf { it.containsAll(words) } } }

        // actionText is the login screen's forgot-password link and must be visible before it is
        // clicked.
        assertEquals(View.VISIBLE, b.actionText.visibility)
        b.actionText.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue("Visit our website to reset your password." in shownTexts(dialog.window!!.decorView))
    }

    @Test
    fun `second-screen login - shows the code and signs in once the code is used elsewhere`() {
        // The second-screen login option depends on the served config, so it is loaded before the
        // activity starts.
        loadConfig()
        val activity = launch("WELCOME")
        PlayerBottomBarBinding.bind(activity.awaitScreen("AuthWelcomeFragment").requireView()).secondaryButton.performClick()
        // The login screen's secondaryText is the "Sign in on another device" link.
        ScreenDetailBinding.bind(activity.awaitScreen("LoginFragment").requireView()).secondaryText.performClick()
        val b = FocusPanelBinding.bind(activity.awaitScreen("SecondScreenLoginFragment").requireView())

        // The code shown may differ in case from the one the server issued, so the match ignores
        // case.
        await { server.state.latestSecondScreenCode() != null && b.restartText.text.toString().equals(server.state.latestSecondScreenCode(), true) }
        // the QR image (the code's qrCodeUrl) is shown beside the code; a failed load hides its view
        await { b.restartSpinner.drawable is BitmapDrawable || b.restartSpinner.visibility != View.VISIBLE }
        // The wait above also ends when the view is hidden, so this check turns a failed image
        // load into a test failure.
        assertEquals(View.VISIBLE, b.restartSpinner.visibility)
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(activity.window.decorView))

        // Completes the code on the server side as another device would; the screen notices it on
        // its own and closes.
        assertTrue(server.state.completeSecondScreenCode(server.state.latestSecondScreenCode()!!, "user@example.com"))
        await { activity.isFinishing }
        assertTrue(loggedIn())
    }

    @Test
    fun `TV-provider login - the served provider list, the provider's page and back signed in`() {
        loadConfig()
        val activity = launch()
        val providers = activity.awaitScreen("TveIntegratedLoginProvidersFragment")
        val list = SearchResultsBinding.bind(providers.requireView()).pagerView
        // Waits both for items in the adapter and for laid-out children, since the click below
        // needs a child view.
        await { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        // each provider shows as itself, its name in place of a logo
        await { shownTexts(list) == listOf("Provider One") }
        list.getChildAt(0).performClick()

        val page = activity.awaitScreen("TveIntegratedLoginWebViewFragment")
        val webView = views(page.requireView()).filterIsInstance<android.webkit.WebView>().first()
        // The page URL is loaded only after the redirect has been fetched from the server.
        await { shadowOf(webView).lastLoadedUrl != null }
        val url = shadowOf(webView).lastLoadedUrl
        // The provider's portal (the stand-in's page) signs the code in and redirects back with one_status=success.
        assertTrue(server.state.authorizeTveCode(server.state.latestTveCode()!!, "viewer", "provider-1"))
        // Keeps everything before "/tve/" of the loaded URL, so a page at base/tve/login gives
        // base/tve/done?one_status=success, and reports it finished as the WebView would.
        shadowOf(webView).webViewClient.onPageFinished(webView, "${url.substringBefore("/tve/")}/tve/done?one_status=success")
        await { activity.isFinishing }
        assertTrue(loggedIn())
    }

    /** Signs in through the login screen. */
    private fun signIn(): AuthenticationActivity {
        val activity = launch()
        val login = ScreenDetailBinding.bind(activity.awaitScreen("LoginFragment").requireView())
        awaitForm(login.leftPanel, 2)
        fill(login.leftPanel, "email" to "user@example.com", "password" to "password")
        login.actionButton.performClick()
        // the screen's sign-in ends when it closes itself
        await { activity.isFinishing }
        assertTrue(loggedIn())
        return activity
    }

    @Test
    fun `log out - the LOGIN action of a signed-in user's page signs out on the server and clears the stored user`() {
        signIn()
        val userId = server.state.user("user@example.com")!!.id
        // Counts only sessions of this user that still hold a refresh token.
        fun sessions() = server.state.sessions.values.count { it.userId == userId && it.refreshToken.isNotEmpty() }
        // Sign-in through the screen leaves exactly one such session.
        assertEquals(1, sessions())

        val home = host.launch()
        // Flattens each fragment manager with all its nested child managers, since the page sits
        // inside other fragments.
        fun pages(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + pages(it.childFragmentManager) }
        lateinit var page: PageFragment
        // The page is assigned inside the condition, so the lateinit is set once the await passes.
        await { pages(home.supportFragmentManager).filterIsInstance<PageFragment>().firstOrNull { it.view != null }?.also { page = it } != null }

        // For a signed-in user the LOGIN action signs out.
        page.navigationListener.dispatch(OneActionLogin())
        await { !loggedIn() }
        // Signing out removes the session from the server.
        assertEquals(0, sessions())
    }

    @Test
    fun `delete account - confirming in the dialog deletes the user on the server and clears the stored user`() {
        val activity = signIn()

        // what the More screen's DELETEACCOUNT item calls
        activity.showDeleteUserDialog()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if no dialog or more than one is added.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(dialog.requireDialog().window!!.decorView))
        // secondButton is the dialog's confirm button.
        ProgressDialogBinding.bind(dialog.requireView()).secondButton.performClick()
        // The dialog is dismissed once the deletion has finished.
        await { dialog.isRemoving || !dialog.isAdded }
        assertNull(server.state.user("user@example.com"))
        assertFalse(loggedIn())
    }
}
