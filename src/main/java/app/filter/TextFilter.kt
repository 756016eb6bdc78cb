package app.filter

import liqp.TemplateContext
import liqp.filters.Filter
import tv.accedo.one.core.databinding.DictionaryLookup

/**
 * Liquid filter "tr": translates a key with the translations of the rendered context, for
 * example {{ 'button.close' | tr }} or {{ 'iap.month' | tr: 3 }} for a plural form.
 */
class TextFilter : Filter("tr") {
    override fun apply(value: Any?, context: TemplateContext, vararg params: Any?): Any? {
        val key = asString(value)
        val count = params.firstOrNull()?.let { asNumber(it).toInt() } ?: 1
        return DictionaryLookup.lookup(key, key, context.variables, count)
    }
}
