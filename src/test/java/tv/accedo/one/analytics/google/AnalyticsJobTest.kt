package tv.accedo.one.analytics.google

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.waitFor

/** With the config's analytics enabled, the started app's home page view reaches both Google plugins. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AnalyticsJobTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun homePageViewReachesTheEnabledPlugins() {
        host.serve {
            it.replace(
                "\"analytics\": [],",
                """"analytics": [{"enabled": true, "key": "google", "properties": {"trackingID": "UA-JOB"},
                  "events": {"screen.view": ["screenId"]}, "valueOverrides": {"screenId": "{{ screen.id }}"}}],""",
            ).replace("\"integrations\": {}", """"integrations": {"google": {"configuration": {}, "activeForFeatures": ["ANALYTICS"]}}""")
                .replace(
                    "\"analyticsEvents\": {}",
                    """"analyticsEvents": {"screen.view": {"google": [{"event": "screen_view", "properties": {"screen_id": {"string": "{{ screen.id }}"}}}]}}""",
                )
        }
        // another test class may have left the shared stand-in SDK opted out
        GoogleAnalytics.getInstance(host.app).setAppOptOut(false)
        host.launch()

        // the home page's view, with the page id bound by the config's override and event mapping
        val tracker = GoogleAnalytics.getInstance(host.app).newTracker("UA-JOB")
        val hit = waitFor(60) { tracker.sentHits.lastOrNull { it["&screenId"] == "home" } }
        assertEquals("screenview", hit["&t"])
        waitFor { FirebaseAnalytics.getInstance(host.app).loggedEvents.lastOrNull { it.name == "screen_view" && it.params.getString("screen_id") == "home" } }
    }
}
