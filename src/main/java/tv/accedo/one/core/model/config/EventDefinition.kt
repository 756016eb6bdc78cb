package tv.accedo.one.core.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A data class representing the definition of an event.
 * Contains an event name and a map of properties that define the structure of the event data.
 *
 * @property eventName The name identifier for this event type
 * @property properties Map of property names to their field definitions
 */
@Serializable
data class EventDefinition(
    @SerialName("event")
    val eventName: String,
    val properties: Map<String, FieldDefinition>
)
