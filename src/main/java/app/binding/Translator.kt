package app.binding

import tv.accedo.one.core.databinding.DictionaryLookup

/**
 * Translates keys with the namespaces registered in [TranslationBindings].
 */
class Translator private constructor() {
    /**
     * Returns the translation of [key] for [number] (plural form when it is not 1), with each
     * "{{name}}" of [placeholders] replaced by its value; the key itself when there is none.
     */
    fun translate(key: String, placeholders: Map<String, Any?> = emptyMap(), number: Int = 1): String =
        placeholders.entries.fold(DictionaryLookup.lookup(key, key, TranslationBindings.namespaces, number)) { text, (name, value) ->
            text.replace("{{$name}}", value.toString())
        }

    companion object {
        val instance = Translator()
    }
}
