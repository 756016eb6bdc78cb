package app.filter

import java.util.Locale
import liqp.filters.Filter

/**
 * Liquid filter "format": fills a printf-style pattern with the parameters, for example
 * {{ '%d items' | format: count }}.
 */
class FormatFilter : Filter("format") {
    override fun apply(value: Any?, vararg params: Any?): Any? =
        String.format(Locale.getDefault(), asString(value), *params)
}
