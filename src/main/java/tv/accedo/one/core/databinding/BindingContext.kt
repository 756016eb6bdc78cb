package tv.accedo.one.core.databinding

import app.binding.RootDictionary
import app.filter.DateFilter
import app.filter.FormatFilter
import app.filter.TextFilter
import app.logging.Logger
import app.util.createUtcFormat
import app.util.mergeContext
import app.util.mergeElement
import app.util.resolveKeyPath
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import liqp.ParseSettings
import liqp.Template
import liqp.filters.Date
import liqp.filters.Filter

/**
 * Context object for providing data bindings between data and target expression
 *
 * ```
 * data = { mydictionary: { a: { b: "hello }}}
 * bindex = "{{.mydictionary.a.b}}"
 * BindingContext(data).evaluate(bindex)
 * > hello
 * ```
 */
class BindingContext(vararg elements: RootDictionary?) : Serializable {
    /**
     * Concurrent map because contexts may be read from several threads; derived contexts copy it
     * rather than share it.
     */
    val variables = ConcurrentHashMap<String, Any>()


    /**
     * Entries are copied, so later changes to the given map are not seen here.
     */
    constructor(map: Map<String, Any>) : this() {
        variables.putAll(map)
    }

    init {
        // Null elements are skipped; a later element with the same rootKey replaces an earlier
        // one.
        elements.forEach { element -> if (element != null) variables[element.rootKey] = element.dictionary }
    }

    /**
     * Evaluates an expression with current context
     */
    fun evaluate(expression: String, defaultValue: String = ""): String {
        // Keep non-Liquid strings as they are
        if (!expression.contains('{')) return expression

        return try {
            // Direct mapping of value between data and expression
            if (simpleVariablePattern.matches(expression)) {
                // For example "{{ a.b }}" becomes "a.b".
                val path = expression.replace("{{", "")
                        .replace("}}", "")
                        .trim()

                // "a.b" is looked up as ["a", "b"]; an unresolved path gives "", not defaultValue.
                variables.resolveKeyPath(
                        (if (path.contains("{{")) evaluate(path) else path).split(".")
                )?.toString() ?: ""
            } else {
                Template.parse(expression, parseSettings).renderUnguarded(variables)
            }
        } catch (e: Exception) {
            // Any parse or render failure is logged and defaultValue returned instead of throwing.
            Logger.warn("Failed to evaluate liquid expression '$expression'. Returning default value of '$defaultValue'.")
            defaultValue
        }
    }

    /** The variables of this context, read by key. */
    val data: Map<String, Any> get() = variables

    /** Evaluates [expression] in this context ("" where it fails). */
    fun resolve(expression: String): String = evaluate(expression)

    /** Evaluates [expression] in this context, [defaultValue] where it fails. */
    fun resolveOrDefault(expression: String, defaultValue: String): String = evaluate(expression, defaultValue)

    fun translate(key: String, default: String = key) = tr(key, default)

    /** A copy of this context with [element] added. */
    fun <T : RootDictionary> extend(element: T?): BindingContext = withElement(element)

    /**
     * Add a [RootDictionary] and [BindingContext] and can create a higher hierarchical context when merged
     */
    fun <T : RootDictionary> withElement(element: T?): BindingContext {
        // Built on a copy of the variables, so this context is left unchanged.
        return BindingContext(variables).mergeElement(element)
    }

    fun <T : BindingContext> withContext(bindingContext: T?) : BindingContext {
       return BindingContext(variables).mergeContext(bindingContext)
    }

    /**
     * Translate a key using an active [RootDictionary]
     *
     * Will use the key as default.
     */
    fun tr(key: String, default: String = key, count: Int = 1) =
            DictionaryLookup.lookup(key, default, variables, count)

    /**
     * Translate a key using an active [RootDictionary]
     *
     * Will use the default when the translation is blank.
     */
    fun trOrElse(key: String, default: String = key, count: Int = 1): String {
        val result = DictionaryLookup.lookup(key, default, variables, count)
        // Empty or whitespace-only translations fall back to the default.
        return if (result.isNotBlank()) result else default
    }

    /** [value] with its settings tokens ({{ ... }}) resolved; unchanged where they can't be. */
    fun parseSettings(value: String): String = evaluate(value, value)

    @Synchronized
    override fun toString(): String {
        return variables.toMap().toString()
    }

    /**
     * Contains static utility methods
     */
    companion object {

        private val parseSettings = ParseSettings.Builder()
                // Don't fail on objects without serializable properties
                .withMapper(ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)).build()

        // Used to detect simple matching of a value, e.g. {{a.b.c}}
        private val simpleVariablePattern = Regex("^\\s*\\{\\{\\s*[a-zA-Z0-9.]*\\s*\\}\\}\\s*$")

        fun registerFilters() {
            Filter.registerFilter(DateFilter())
            Filter.registerFilter(TextFilter())
        }

        /**
         * Runs once on first use of the class, so the date pattern and filters are registered
         * before any template is parsed.
         */
        init {
            Date.addDatePattern(createUtcFormat().toPattern())
            Filter.registerFilter(FormatFilter())
            registerFilters()
        }
    }
}
