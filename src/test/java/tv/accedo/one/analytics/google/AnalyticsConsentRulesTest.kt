/*
 * Drives the two Google analytics plugins directly, without launching the app. Events are filtered
 * to the properties the config lists and stop under a CCPA state. A GDPR TC string built here with
 * chosen purposes switches Firebase collection and the personalised-ads user property.
 */
package tv.accedo.one.analytics.google

import android.app.Application
import android.util.Base64
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testhost.DeviceSetup
import tv.accedo.one.analytics.v2.google.GoogleAnalytics4Plugin
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.ConsentState
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.ConsentType

/** Events reach the analytics SDKs mapped by the config, and a consent state can stop them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsConsentRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun eventKeepsConfiguredPropertiesAndStopsAfterCcpaOptOut() {
        // The config lets only "title" through for "action.play", so the "secret" property sent
        // below must not reach the hit.
        val config = AnalyticsConfig(
            enabled = true, key = "google",
            properties = buildJsonObject { put("trackingID", JsonPrimitive("UA-1")) },
            events = mapOf("action.play" to listOf("title")),
        )
        // Sets up the internet connection and Android id before the plugin is created.
        DeviceSetup.prepare(app)
        val plugin = GoogleAnalyticsPlugin(app, config)
        plugin.track("action.play", mapOf("title" to "Film", "secret" to "x"))
        val tracker = GoogleAnalytics.getInstance(app).newTracker("UA-1")
        val hit = tracker.sentHits.single()
        // Hit fields are keyed with an "&" prefix.
        assertEquals("Film", hit["&title"])
        assertFalse(hit.containsKey("&secret"))

        plugin.consentState = ConsentState(ConsentType.CCPA, ccpa = "1YYN")
        plugin.track("action.play", mapOf("title" to "Film"))
        // The count stays at the first hit: the second track sends nothing once the CCPA state is
        // set.
        assertEquals(1, tracker.sentHits.size)
    }

    @Test
    fun gdprPurposesDecideCollectionAndPersonalisedAds() {
        val plugin = GoogleAnalytics4Plugin(app, Integration())
        val firebase = FirebaseAnalytics.getInstance(app)

        plugin.consentState = ConsentState(ConsentType.GDPR, gdpr = tcString((1..10).toList()))
        assertTrue(firebase.isAnalyticsCollectionEnabled)
        assertEquals("true", firebase.userProperties["allow_personalized_ads"])

        plugin.consentState = ConsentState(ConsentType.GDPR, gdpr = tcString(listOf(1, 3, 4)))
        assertFalse(firebase.isAnalyticsCollectionEnabled)
    }

    /** A TCF v2 core string with the given purposes consented and no vendors. */
    private fun tcString(purposes: List<Int>): String {
        // The 240 bits pack into 30 bytes.
        val bits = BooleanArray(240)
        bits[5] = true // version 2 in the first six bits
        bits[4] = false
        // Purpose p sets bit 151 + p, so purpose 1 is bit 152, the top bit of byte 19.
        purposes.forEach { bits[152 + it - 1] = true }
        // Each byte folds its eight bits, first to last, into the high to low positions, so bit
        // i*8 becomes that byte's most significant bit.
        val bytes = ByteArray(bits.size / 8) { i -> (0 until 8).fold(0) { acc, b -> (acc shl 1) or (if (bits[i * 8 + b]) 1 else 0) }.toByte() }
        // Uses the URL-safe alphabet with no padding or line breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
