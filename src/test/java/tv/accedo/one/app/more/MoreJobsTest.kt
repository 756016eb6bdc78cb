package tv.accedo.one.app.more

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiResult
import app.more.MoreItemsAdapter
import app.user2.SettingsStore
import app.util.filterMoreItems
import app.binding.createDictionary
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
import tv.accedo.one.core.model.config.MoreItem

/** The More menu's list from the stand-in's config, a persisted toggle, and saved personalisation preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoreJobsTest {
    private val host = AppHost()
    private val server get() = host.server!!
    private val app get() = host.app
    private val repos by lazy { Repositories(app) }
    private val users get() = repos.users
    private val config get() = repos.config
    private val settings get() = repos.settings

    @Before
    fun setUp() {
        host.serve()
        runBlocking {
            assertTrue(config.refreshBootstrapWithRetry() is ApiResult.Success)
            assertTrue(config.refreshConfigWithRetry() is ApiResult.Success)
        }
    }

    @After
    fun tearDown() = host.stop()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun `the More list shows the config's items for a guest and a toggle keeps its value`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val toggle = MoreItem(key = "autoplay", title = "Autoplay", type = "checkBox", default = false)
        val adapter = MoreItemsAdapter(config, settings, PersonalisationViewModel(users), isRoot = true)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)
        val guest = GlobalBindingContext.current.withElement(createDictionary("user", mapOf("isLoggedIn" to false)))
        adapter.bindingContext = guest
        adapter.items = (config.getS3Config().more + toggle).filterMoreItems(guest, isAccountsEnabled = true, isLoggedIn = false)
        shadowOf(Looper.getMainLooper()).idle()
        // each row as the list binds it
        val rows = adapter.items.indices.map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) } }

        val shown = rows.flatMap { texts(it.itemView) }
        // guest rows: the header, the three sign-in buttons (labelled by their button key), language, terms and the toggle
        assertTrue(shown.toString(), "Account" in shown && "Language" in shown && "Autoplay" in shown && shown.count { it == "button.login" } == 3)
        assertTrue(shown.toString(), "Delete account" !in shown)

        rows[adapter.items.indexOf(toggle)].itemView.performClick()
        assertEquals(true, SettingsStore(app).getBoolean("autoplay", false))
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
        assertEquals("[\"drama\",\"news\"]", server.state.user("user@example.com")!!.preferences["genres"].toString())
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
