/*
 * Google Analytics runtime settings, with defaults for any missing field.
 */
package tv.accedo.one.analytics.google

import kotlinx.serialization.Serializable

@Serializable
data class GoogleAnalyticsProperties(
    val trackingID: String = "",
    val appName: String = "{{ app.name }}"
)
