package tv.accedo.one.core.model.config

/**
 * Converted inactivity threshold to milliseconds
 */
internal fun String.parseInactivityThresholdMillis(): Long = try {
        // Whole seconds only, e.g. "90s" -> 90000. A fractional value falls back.
        trimEnd('s').toLong() * 1000 // Seconds to milliseconds
    } catch (_: NumberFormatException) {
        // An unparseable threshold yields zero rather than an error.
        0L // If invalid, return 0
    }
