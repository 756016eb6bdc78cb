package tracking

/**
 * The properties a V1 plugin keeps on every event, whatever the event's configured list says.
 */
object AdLimitChecker {
    fun defaultProperties(): List<String> = EventProperties.properties.keys.toList()
}
