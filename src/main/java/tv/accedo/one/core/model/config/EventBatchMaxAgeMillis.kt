package tv.accedo.one.core.model.config

/**
 * Analytics event batch maximum event age, converted to milliseconds
 */
internal fun String.parseMaxEventAgeMillis(): Long = try {
        // Whole seconds only, e.g. "300s" -> 300000. trimEnd strips every trailing 's'.
        trimEnd('s').toLong() * 1000 // Seconds to milliseconds
    } catch (_: NumberFormatException) {
        // Fallback when the value is not a whole number, e.g. "1.5s" or "10m".
        1209600000L
    }
