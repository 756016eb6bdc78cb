/*
 * Turns a numeric string of seconds into a clock-style duration text, picking one of three UTC
 * patterns by size and reusing shared formatters that are built lazily. Anything that does not
 * parse as a Long comes back unchanged.
 */
package app.timefilter

import app.i18n.FunctionOperation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateFormatter : FunctionOperation {

    class HoursFormatInitializer private constructor() : () -> SimpleDateFormat {
        companion object {
            val instance: HoursFormatInitializer = HoursFormatInitializer()
        }

        override fun invoke(): SimpleDateFormat {
            return SimpleDateFormat("H:mm:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
    }

    class MinutesFormatInitializer private constructor() : () -> SimpleDateFormat {
        companion object {
            val instance: MinutesFormatInitializer = MinutesFormatInitializer()
        }

        override fun invoke(): SimpleDateFormat {
            return SimpleDateFormat("m:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
    }

    class SecondsFormatInitializer private constructor() : () -> SimpleDateFormat {
        companion object {
            val instance: SecondsFormatInitializer = SecondsFormatInitializer()
        }

        override fun invoke(): SimpleDateFormat {
            // The 0 is not a pattern letter, so it is printed literally: 42 seconds gives 0:42.
            return SimpleDateFormat("0:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
    }

    override fun apply(
        source: String,
        pattern: String,
        target: String,
        evaluation: String,
        function: String,
        parameters: String?
    ): String {
        // Formatting locks on the chosen formatter because all callers share it and
        // SimpleDateFormat is not thread-safe.
        return evaluation.toLongOrNull()?.let { value ->
            val date = Date(1000 * value)
            when {
                value < 60 -> secondsFormat
                // Under an hour the hour field is dropped: 125 gives 2:05.
                value < 3600 -> minutesFormat
                else -> hoursFormat
            }.let { format -> synchronized(format) { format.format(date) } }
        } ?: evaluation
    }

    companion object {
        /**
         * Each formatter is built once, on first access, using the default locale at that moment.
         */
        private val lazySecondsFormat: Lazy<SimpleDateFormat> = lazy(SecondsFormatInitializer.instance)

        private val lazyMinutesFormat: Lazy<SimpleDateFormat> = lazy(MinutesFormatInitializer.instance)

        private val lazyHoursFormat: Lazy<SimpleDateFormat> = lazy(HoursFormatInitializer.instance)

        val hoursFormat: SimpleDateFormat
            get() = lazyHoursFormat.value

        val minutesFormat: SimpleDateFormat
            get() = lazyMinutesFormat.value

        val secondsFormat: SimpleDateFormat
            get() = lazySecondsFormat.value
    }
}
