/*
 * Exercises the More menu's adapter and item filter, the navigation listener's logout and the
 * personalisation view model against the served config and user data, without the launcher. setUp
 * serves the host and refreshes bootstrap, locales, translations and config, in that order.
 * moreRows binds every row off-screen in a plain Activity, and tests read texts from the bound
 * item views and click them. tearDown stops the host and removes translations from
 * GlobalBindingContext, which is shared across tests.
 */
package tv.accedo.one.app.more

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activityresult.ActivityResultRequester
import app.api.ApiResult
import app.more.MoreItemsAdapter
import app.navigation.NavigationListener
import app.user2.SettingsStore
import app.util.filterMoreItems
import app.binding.createDictionary
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.Repositories
import tv.accedo.one.app.personalisation.PersonalisationViewModel
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.config.MoreItem

/** The More menu's list from the stand-in's config (signing in, or out), a persisted toggle, and saved personalisation preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoreJobsTest {
    private val host = AppHost()
    private val server get() = host.server!!
    private val app get() = host.app
    /**
     * Lazy, so Repositories is first built when a test or setUp touches it, after host.serve().
     */
    private val repos by lazy { Repositories(app) }
    private val users get() = repos.users
    private val config get() = repos.config
    private val settings get() = repos.settings

    @Before
    fun setUp() {
        host.serve()
        // The refresh calls suspend, hence runBlocking. Each result must be ApiResult.Success, so
        // a failed fetch stops the test here rather than in a later assertion.
        runBlocking {
            assertTrue(config.refreshBootstrapWithRetry() is ApiResult.Success)
            assertTrue(config.refreshLocalesWithRetry() is ApiResult.Success)
            assertTrue(config.refreshTranslationsWithRetry() is ApiResult.Success)
            assertTrue(config.refreshConfigWithRetry() is ApiResult.Success)
        }
    }

    @After
    fun tearDown() {
        host.stop()
        // the translations stay in the app-wide context otherwise
        GlobalBindingContext.current.variables.remove("translations")
    }

    /**
     * Collects, depth-first and in child order, the text of every TextView under view; a Button is
     * a TextView, so its label counts. Any other leaf view contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView in depth-first order whose text equals text exactly, or null if
     * none does.
     */
    private fun textView(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    /** Each row of the More list as it binds it: the config's items (and [extra]) for a guest or a signed-in user. */
    private fun moreRows(loggedIn: Boolean, extra: List<MoreItem> = emptyList(), onClick: ((MoreItem) -> Unit)? = null): List<RecyclerView.ViewHolder> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = MoreItemsAdapter(config, settings, PersonalisationViewModel(users), isRoot = true)
        adapter.authState = if (loggedIn) AuthState.LOGGED_IN else AuthState.LOGGED_OUT
        // Adapts the one-argument click to the adapter's two-argument callback by dropping the
        // first argument. A null onClick leaves onItemClick null.
        adapter.onItemClick = onClick?.let { click -> { _, item -> click(item) } }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)
        // Extends the global binding context with a user dictionary holding isLoggedIn, so item
        // conditions are evaluated for this guest or signed-in state.
        val user = GlobalBindingContext.current.withElement(createDictionary("user", mapOf("isLoggedIn" to loggedIn)))
        adapter.bindingContext = user
        // the top-level items and those of the Account sub-list
        adapter.items = (config.getS3Config().more.flatMap { listOf(it) + it.items } + extra).filterMoreItems(user, isAccountsEnabled = true, isLoggedIn = loggedIn)
        shadowOf(Looper.getMainLooper()).idle()
        // Creates and binds one holder per item index directly, so every row exists even if the
        // RecyclerView would never lay it out.
        return adapter.items.indices.map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) } }
    }

    @Test
    fun `the More list shows the config's items for a guest and a toggle keeps its value`() {
        val toggle = MoreItem(key = "autoplay", title = "Autoplay", type = "checkBox", default = false)
        // The toggle goes in as extra and comes after every config item, which is why rows.last()
        // is its row.
        val rows = moreRows(loggedIn = false, listOf(toggle))

        val shown = rows.flatMap { texts(it.itemView) }
        // guest rows: the account sub-list with the sign-in button and the registration item, language, terms and the toggle
        assertTrue(shown.toString(), "Account" in shown && "Language" in shown && "Autoplay" in shown && "Create an account" in shown)
        assertTrue(shown.toString(), "Delete account" !in shown)

        // Clicking the checkbox row stores the toggled value, so autoplay goes from its default
        // false to true.
        rows.last().itemView.performClick()
        assertEquals(true, SettingsStore(app).getBoolean("autoplay", false))
    }

    /** Job 11: a signed-in user's list has the same sign-in item, labelled log out, and choosing it signs the user out. */
    @Test
    fun `a signed-in user logs out from the More list`() {
        repos.login()
        // The listener is built on an AppCompatActivity that was created but never set up. Its
        // NavController and ActivityResultRequester wrap the same activity, and dispatch of the
        // item's action is what signs out; action!! throws if the item has none.
        val listener = NavigationListener.Factory(repos.analytics, repos.auth, config, repos.userDataStore, users, Provider { repos.epg })
            .let { val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get(); it.create(activity, NavController(activity), ActivityResultRequester(activity)) }
        val rows = moreRows(loggedIn = true) { listener.dispatch(it.action!!) }

        val shown = rows.flatMap { texts(it.itemView) }
        assertTrue(shown.toString(), "Log out" in shown && "Sign in" !in shown)
        rows.firstNotNullOf { textView(it.itemView, "Log out") }.performClick()
        // await returns silently on timeout, so the assertion that follows is what reports a
        // failure.
        await { !repos.userDataStore.isLoggedIn() }
        assertEquals(false, repos.userDataStore.isLoggedIn())
    }

    @Test
    fun `personalisation preferences are saved on the server`() {
        repos.login()
        // the stand-in serves the stored preferences only; the form the app reads is seeded here
        server.state.user("user@example.com")!!.preferences = Json.parseToJsonElement(
            """{"display":[{"key":"genres","variant":"multi_select","values":[{"value":"drama"},{"value":"comedy"},{"value":"news"}]}]}""",
        ).jsonObject
        val model = PersonalisationViewModel(users)
        model.load()
        await { model.state.value != PersonalisationViewModel.State.LOADING }
        assertEquals(PersonalisationViewModel.State.LOADED, model.state.value)
        val choice = listOf("drama", "news")
        model.save(choice)
        await { model.state.value == PersonalisationViewModel.State.SAVED || model.state.value == PersonalisationViewModel.State.ERROR }
        assertEquals(PersonalisationViewModel.State.SAVED, model.state.value)
        // The saved choice is expected under genres as a JSON array in the order it was given.
        assertEquals("[\"drama\",\"news\"]", server.state.user("user@example.com")!!.preferences["genres"].toString())
    }

    /**
     * Polls done for up to 10 s, idling the main looper and sleeping 10 ms per round. It asserts
     * nothing.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
