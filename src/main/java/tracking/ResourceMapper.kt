package tracking

import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.plugins.interfaces.AnalyticsV2Plugin

/**
 * A V2 analytics plugin with its integration and the events it maps (app event to the plugin's
 * event definitions).
 */
data class ResourceMapper(
    val plugin: AnalyticsV2Plugin,
    val integration: Integration,
    val eventMapping: Map<String, List<EventDefinition>>,
)
