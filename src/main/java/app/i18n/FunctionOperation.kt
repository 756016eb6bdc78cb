package app.i18n

/**
 * A translation function that can be registered on [FunctionPostProcessor].
 */
interface FunctionOperation {
    /**
     * Returns the text that replaces the whole matched call in the translation.
     */
    fun apply(
        source: String,
        pattern: String,
        target: String,
        evaluation: String,
        function: String,
        parameters: String?
    ): String
}
