package tv.accedo.one.core.model.config

/**
 * Playback beacon interval, converted to milliseconds
 */
internal fun String.parseBeaconIntervalMillis(): Long = try {
        // Whole seconds only, e.g. "15s" -> 15000. A fractional value falls back.
        trimEnd('s').toLong() * 1000 // Seconds to milliseconds
    } catch (_: NumberFormatException) {
        // Fallback when the value cannot be parsed as whole seconds.
        15000L
    }
