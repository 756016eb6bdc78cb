/*
 * Defines the contract an analytics back-end implements: consent state, event tracking, an
 * optional session tracking hook, flushing and crash reporting, plus a factory. Only consentState
 * and the event-name track are abstract; the other members default to no-ops or empty values, so
 * implementations override only what they support.
 */
package tv.accedo.one.core.plugins.interfaces

import android.app.Activity
import android.app.Application
import app.plugins.PluginLoader.VideoPlayerSession
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.ContentItem

interface AnalyticsPlugin : ConsentAwarePlugin {
    /**
     * Defaults to no events.
     */
    val mandatoryEvents: List<String>
        get() = emptyList()

    override var consentState: ConsentManagementPlugin.ConsentState?

    fun flush() {}

    /**
     * Default does nothing; it receives the activity, player session, content item and S3
     * configuration for implementations that track a whole playback session.
     */
    fun track(
        activity: Activity?,
        player: VideoPlayerSession?,
        contentItem: ContentItem?,
        s3Config: S3Config,
    ) {
    }

    /**
     * Tracking a specific event
     */
    fun track(
        event: String,
        properties: Map<String, String> = emptyMap(),
        propertiesOverrides: Map<String, String> = emptyMap(),
        eventNameOverrides: Map<String, String> = emptyMap(),
    )

    /** Tracks a custom event. */
    fun trackCustomEvent(
        event: String,
        properties: Map<String, String>,
        propertiesOverrides: Map<String, String> = emptyMap(),
        eventNameOverrides: Map<String, String> = emptyMap(),
    ) = Unit

    /**
     * Report a caught exception to the analytic engine.
     */
    fun crash(throwable: Throwable) {
        // Does nothing unless individually implemented
    }

    /**
     * Builds a plugin from the application and its analytics configuration.
     */
    interface AnalyticsPluginFactory {
        fun create(
            application: Application,
            analyticsConfig: AnalyticsConfig,
        ): AnalyticsPlugin
    }
}
