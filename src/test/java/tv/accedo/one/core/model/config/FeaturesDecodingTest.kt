/*
 * Decodes one features JSON into Features once per test instance and checks three groups: account
 * flags left unset stay null, the tve account's polling interval and providers, and the
 * force-update minimum versions. The unknownFeature key shows that ignoreUnknownKeys lets a
 * feature group with no matching property pass without an error.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The "features" object of the runtime legacy.json.
 */
class FeaturesDecodingTest {
    private val json = Json { ignoreUnknownKeys = true }

    private val features = json.decodeFromString(
        Features.serializer(),
        """
        {"accounts":[
           {"enabled":true,"key":"standard","properties":{"forgotPasswordEnabled":true}},
           {"enabled":true,"key":"tve","properties":{"pollingSeconds":20,
              "actionableMvpds":[{"id":"mvpd-1","url":"https://example.com/tve"}]}}],
         "forceUpdate":[{"enabled":true,"key":"forceUpdate",
           "properties":{"minimumRequiredAppVersion":"2.3.4","minimumRequiredOSVersion":26}}],
         "unknownFeature":[{"enabled":true}]}
        """.trimIndent(),
    )

    @Test
    fun `an account leaves flags it does not set unset so each caller applies its own default`() {
        val standard = features.accounts.first { it.key == "standard" }
        assertEquals(true, standard.properties.forgotPasswordEnabled)
        // registrationEnabled is absent from the JSON and decodes to null rather than false, so
        // the caller's own default decides.
        assertNull(standard.properties.registrationEnabled)
    }

    @Test
    fun `the tve account carries its polling interval and actionable providers`() {
        val tve = features.accounts.first { it.key == "tve" }
        assertEquals(20, tve.properties.pollingSeconds)
        // single throws if zero or several providers carry this id, so a duplicate id fails the
        // test.
        assertEquals("https://example.com/tve", tve.properties.actionableMvpds.single { it.id == "mvpd-1" }.url)
    }

    @Test
    fun `force update reads the minimum app and os versions`() {
        val forceUpdate = features.forceUpdate.single().properties
        assertEquals("2.3.4", forceUpdate.minimumRequiredAppVersion)
        assertEquals(26, forceUpdate.minimumRequiredOSVersion)
    }
}
