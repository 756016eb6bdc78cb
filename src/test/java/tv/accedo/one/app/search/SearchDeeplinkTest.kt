package tv.accedo.one.app.search

import android.net.Uri
import android.os.Looper
import android.widget.EditText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.clearStaleUiContextPost
import testhost.findShown
import testhost.findText
import testhost.shownTexts
import testhost.waitFor

/** A search deeplink given to the launcher opens the search screen with its query's results. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SearchDeeplinkTest {
    private val host = AppHost()

    @Before
    fun setUp() = clearStaleUiContextPost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun theSearchDeeplinkListsItsQuerysMatch() {
        host.serve()
        val activity = host.launch(Uri.parse("https://one.example.com/search?q=ocean"))
        // the screen waits for typing to pause (a delay on the main looper), so the looper's clock moves on
        waitFor(seen = { shownTexts(activity).toString() }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            findText(activity.window.decorView, "Ocean Deep")
        }
        val field = findShown(activity.window.decorView) { it is EditText } as EditText
        assertEquals("ocean", field.text.toString())
    }
}
