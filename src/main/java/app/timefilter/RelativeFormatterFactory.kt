/*
 * Formats a date string with a pattern taken from the function parameters, using one shared date
 * filter. Blank input or missing parameters return the evaluation unchanged.
 */
package app.timefilter

import app.filter.DateFilter
import app.i18n.FunctionOperation
import app.util.createUtcFormat
import liqp.filters.Date

class RelativeFormatterFactory : FunctionOperation {
    override fun apply(
        source: String,
        pattern: String,
        target: String,
        evaluation: String,
        function: String,
        parameters: String?
    ): String {
        if (evaluation.isBlank()) {
            return evaluation
        }

        // Surrounding double quotes are stripped, so a quoted parameter reaches the filter bare.
        return parameters?.trim('"')?.let { pattern ->
            filter.apply(evaluation, pattern).toString()
        } ?: evaluation
    }

    companion object {
        private val lazyFilter: Lazy<DateFilter> = lazy(
            FilterInitializer.instance
        )

        /**
         * The first read creates the filter and registers the UTC pattern, and this happens only
         * once per process.
         */
        private val filter: DateFilter
            get() = lazyFilter.value
    }

    class FilterInitializer private constructor() : () -> DateFilter {
        companion object {
            val instance: FilterInitializer = FilterInitializer()
        }

        // The date pattern is registered before the filter is created.
        override fun invoke(): DateFilter {
            Date.addDatePattern(createUtcFormat().toPattern())
            return DateFilter()
        }
    }
}
