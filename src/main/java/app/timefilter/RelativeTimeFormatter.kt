/*
 * Renders a Unix timestamp in seconds as translated relative text, such as a number of hours in
 * the past or future. It measures against a clock that defaults to the system time and can be
 * replaced through the constructor.
 */
package app.timefilter

import app.binding.Translator
import javax.inject.Provider
import app.i18n.FunctionOperation
import kotlin.math.abs
import kotlin.math.floor

class RelativeTimeFormatter(
    private val translationGroup: String = "relativeTimeUnit",
    private val timeProvider: Provider<Long> = Provider {
        System.currentTimeMillis()
    },
) : FunctionOperation {

    override fun apply(
        source: String,
        pattern: String,
        target: String,
        evaluation: String,
        function: String,
        parameters: String?
    ): String {
        fun format(time: Long): String {
            val seconds = timeProvider.get() / 1000
            // A positive delta means the time is in the past, and zero also counts as past.
            val delta = seconds - time

            val div: String
            val deltaDivMax: Double
            when {
                abs(delta) < 60 * 60 -> {
                    deltaDivMax = 60.0
                    div = "minute"
                }
                abs(delta) < 24 * 60 * 60 -> {
                    deltaDivMax = 60.0 * 60.0
                    div = "hour"
                }
                abs(delta) < 2629748.16 -> {
                    deltaDivMax = 24.0 * 60.0 * 60.0
                    div = "day"
                }
                // 31556952 seconds are an average Gregorian year of 365.2425 days
                abs(delta) < 31556952.0 -> {
                    deltaDivMax = 2629748.16
                    div = "month"
                }
                else -> {
                    deltaDivMax = 31556952.0
                    div = "year"
                }
            }
            // Units are rounded down but never fall below one: 30 seconds gives 1 minute, 7200
            // gives 2 hours, and -90 gives 1 minute in the future.
            val units = floor((abs(delta) / deltaDivMax)).coerceAtLeast(1.0)
            val since = if (delta < 0) "future" else "past"
            // With the default group this gives keys such as relativeTimeUnit.hour.past.
            val fullKey = "$translationGroup.$div.$since"
            return Translator.instance.translate(
                key = fullKey,
                placeholders = mapOf(
                    "myDate" to time
                ),
                number = units.toInt()
            )
        }

        // Text that is not a whole number is passed through untouched.
        return evaluation.toLongOrNull()?.let { time ->
            format(time)
        } ?: evaluation
    }

    companion object
}
