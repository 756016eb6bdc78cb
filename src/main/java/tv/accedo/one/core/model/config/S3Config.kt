/*
 * Holds the decoded remote configuration, and every field has a default, so absent keys still
 * decode. Callers read one menu list, which a feature flag picks at read time from two serialized
 * lists.
 */
package tv.accedo.one.core.model.config

import app.device.FeatureFlags
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("ktlint:standard:property-naming")
@Serializable
data class S3Config(
    val app: AppState = AppState(),
    val apiConfiguration: ApiConfiguration = ApiConfiguration(),
    @SerialName("more") private val _more: List<MoreItem> = emptyList(),
    @SerialName("morewidget") private val _moreWidgets: List<MoreItem> = emptyList(),
    val general: General = General(),
    val features: Features = Features(),
    val integrations: Map<String, Integration> = emptyMap(),
    @SerialName("analyticsEvents") val analyticsEventsMap: Map<String, Map<String, List<EventDefinition>>> = emptyMap(),
) {
    /**
     * The getter checks the flag on every read, so a flag change takes effect without decoding
     * again.
     */
    val more: List<MoreItem>
        get() =
            if (FeatureFlags.useV2MoreMenuSource) {
                _moreWidgets
            } else {
                _more
            }
}

/**
 * Keeps only integrations whose activeForFeatures contains "ANALYTICS", giving an empty map if
 * none match.
 */
val Map<String, Integration>.analytics: Map<String, Integration>
    get() = this.filter { it.value.activeForFeatures.contains("ANALYTICS") }
