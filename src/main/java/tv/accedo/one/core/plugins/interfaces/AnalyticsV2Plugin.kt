/*
 * Defines an analytics integration that receives evaluated events and user properties, and the
 * factory that builds it from the application, its integration and the event mapping.
 */
package tv.accedo.one.core.plugins.interfaces

import android.app.Application
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Integration

/**
 * An analytics integration fed with events already mapped and evaluated.
 */
interface AnalyticsV2Plugin {
    val key: String

    /**
     * Sends event data; trackUser instead sends properties describing the user.
     */
    fun track(eventName: String, data: Map<String, Any>)

    fun trackUser(eventName: String, userProperties: Map<String, Any>)

    fun interface AnalyticsV2PluginFactory {
        fun create(
            application: Application,
            integration: Integration,
            analyticsMapping: Map<String, List<EventDefinition>>,
        ): AnalyticsV2Plugin
    }
}
