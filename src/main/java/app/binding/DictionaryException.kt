/*
 * Exception for key path lookups that find nothing, with an optional cause.
 */
package app.binding

class DictionaryException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
