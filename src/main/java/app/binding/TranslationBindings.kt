package app.binding

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.ConcurrentHashMap

/**
 * The translation namespaces of the current locale, as parsed JSON maps by namespace name.
 */
object TranslationBindings {
    @Volatile
    var locale: String = ""
        private set

    val namespaces = ConcurrentHashMap<String, Any>()

    private val mapper = ObjectMapper()

    /** Drops all namespaces and switches to [locale]. */
    fun reset(locale: String) {
        this.locale = locale
        namespaces.clear()
    }

    /** Parses [json] (a JSON object) and registers it as [namespace] of [locale]. */
    fun addNamespace(locale: String, namespace: String, json: String) {
        this.locale = locale
        namespaces[namespace] = mapper.readValue(json, Map::class.java)
    }
}
