package tv.accedo.one.core.model.config

/**
 * Search auto submit delay, converted to milliseconds
 */
internal fun String.parseDelayMillis(): Long = try {
        (trimEnd('s').toFloat() * 1000).toLong() //Convert seconds to milliseconds, eg: 1.5s -> 1500ms
    } catch (_: NumberFormatException) {
        // Fallback of one second when the delay is not numeric.
        1000L
    }
