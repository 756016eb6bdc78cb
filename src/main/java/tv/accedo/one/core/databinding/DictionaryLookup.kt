package tv.accedo.one.core.databinding

import app.util.resolveKeyPath

/**
 * Looks up translations in the "translations" dictionary of a context's variables, or of the
 * global context when the context has none.
 */
object DictionaryLookup {
    private const val TRANSLATIONS = "translations"
    private val PLACEHOLDER = Regex("\\{\\{\\s*([\\w.]+)\\s*\\}\\}")

    /**
     * Returns the translation of [key] (a flat key, or a dotted path into nested namespaces), or
     * [default] when there is none. For [count] other than 1 the plural form "<key>_plural" is
     * used when it exists. "{{count}}" in the text is replaced with [count], any other "{{path}}"
     * with the value at that path in [variables] (left as it is where there is none).
     */
    fun lookup(key: String, default: String, variables: Map<String, Any>, count: Int): String {
        val translations = (variables[TRANSLATIONS] ?: GlobalBindingContext.current.variables[TRANSLATIONS]) as? Map<*, *> ?: return default
        fun find(k: String): String? =
            (translations[k] ?: k.split(".").fold(translations as Any?) { node, part -> (node as? Map<*, *>)?.get(part) }) as? String
        val text = (if (count != 1) find(key + "_plural") else null) ?: find(key) ?: return default
        return text.replace("{{count}}", count.toString())
            .replace(PLACEHOLDER) { variables.resolveKeyPath(it.groupValues[1].split("."))?.toString() ?: it.value }
    }
}
