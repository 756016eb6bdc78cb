/*
 * Scans the pattern one character at a time. A % followed by a letter in STRFTIME is replaced by
 * the date formatted with that SimpleDateFormat pattern in UTC. Every other character, including a
 * trailing % or one before an unknown letter, is copied unchanged.
 */
package app.filter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import liqp.filters.Filter

/**
 * Liquid filter "dateUTC": formats epoch seconds with a strftime pattern in UTC, so durations
 * read as elapsed time ({{ 3725 | dateUTC: '%kh %Mmin' }} gives "1h 02min").
 */
class DateFilter : Filter("dateUTC") {
    override fun apply(value: Any?, vararg params: Any?): Any? {
        // Takes a Number or a string holding a whole number. Anything else, or null, is returned
        // unchanged, and so is a call without a pattern.
        val seconds = (value as? Number)?.toLong() ?: value?.toString()?.trim()?.toLongOrNull() ?: return value
        val pattern = params.firstOrNull()?.toString() ?: return value
        val date = Date(seconds * 1000)
        val out = StringBuilder()
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            val javaPattern = if (c == '%' && i + 1 < pattern.length) STRFTIME[pattern[i + 1]] else null
            if (javaPattern == null) {
                out.append(c)
                i++
            } else {
                // A new formatter for each directive; the default locale supplies the names of
                // days and months and am/pm.
                out.append(SimpleDateFormat(javaPattern, Locale.getDefault()).apply { timeZone = UTC }.format(date))
                i += 2
            }
        }
        return out.toString()
    }

    private companion object {
        val UTC: TimeZone = TimeZone.getTimeZone("UTC")
        val STRFTIME = mapOf(
            'a' to "EEE", 'A' to "EEEE", 'b' to "MMM", 'h' to "MMM", 'B' to "MMMM", 'd' to "dd", 'e' to "d",
            'H' to "HH", 'k' to "H", 'I' to "hh", 'l' to "h", 'm' to "MM", 'M' to "mm", 'p' to "a",
            'S' to "ss", 'y' to "yy", 'Y' to "yyyy", 'Z' to "z", 'j' to "DDD",
        )
    }
}
