package app.binding

import tv.accedo.one.core.databinding.BindingContext

/**
 * Creates a dictionary with the given root key.
 * @param rootKey The root key to be assigned to this dictionary.
 * @param dictionary Actual content of the dictionary as a json object. Empty map if `null`.
 */
fun createDictionary(rootKey: String, dictionary: Any?): RootDictionary {
    return object: RootDictionary {
        override val rootKey: String = rootKey
        /**
         * A null dictionary becomes an empty map, so this property is never null.
         */
        override val dictionary: Any = dictionary ?: emptyMap<Any, Any>()
    }
}

/** The same as [createDictionary] with this string as the root key. */
@JvmName("createDictionaryFromKey")
fun String.createDictionary(dictionary: Any?): RootDictionary = createDictionary(this, dictionary)

/**
 * Wraps multiple dictionaries into a BindingContext; null ones are skipped.
 */
fun createBindingContext(vararg elements: RootDictionary?): BindingContext {
    // The spread passes each dictionary as its own argument.
    return BindingContext(
        *elements
    )
}

/**
 * Object form of [app.binding.createDictionary] and [app.binding.createBindingContext].
 */
object BindingContexts {
    fun createDictionary(rootKey: String, dictionary: Any?) = app.binding.createDictionary(rootKey, dictionary)

    fun createBindingContext(vararg elements: RootDictionary?) = app.binding.createBindingContext(*elements)
}
