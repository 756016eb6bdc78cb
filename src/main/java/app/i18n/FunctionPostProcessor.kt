/*
 * Expands function calls in translations: after the base nesting pass, each prefix-delimited "key,
 * function(parameters)" whose function name is registered is replaced by that operation's result,
 * and calls to unregistered functions stay as they are.
 */
package app.i18n

import com.i18next.android.I18Next
import com.i18next.android.postprocessor.NestingPostProcessor

/**
 * Resolves function calls nested in translations (nesting prefix, "key, function(parameters)", nesting suffix).
 * Functions have to be registered via [registerFunction] first.
 */
class FunctionPostProcessor(replacementMap: Map<String, Any>) : NestingPostProcessor(replacementMap) {
    companion object {
        /**
         * Built once on first use from the singleton's reuse prefix and suffix; keys and function
         * names allow only letters, digits and dots, and parameters cannot contain "(".
         */
        val pattern by lazy {
            with(I18Next.getInstance()) {
                val nestingPrefix = options.reusePrefix
                val nestingSuffix = options.reuseSuffix
                Regex("${Regex.escape(nestingPrefix)}\\s*([a-zA-Z0-9.]+),\\s*([a-zA-Z0-9.]+)\\s*\\(\\s*([^(]*)\\s*\\)\\s*${Regex.escape(nestingSuffix)}")
            }
        }
    }

    private val operations = mutableMapOf<String, FunctionOperation>()

    fun registerFunction(
        function: String,
        operation: FunctionOperation
    ) {
        // A later registration under the same name replaces the earlier one.
        operations[function] = operation
    }

    override fun process(source: String?): String? {
        source ?: return null
        val instance =I18Next.getInstance()
        val nestingPrefix = instance.options.reusePrefix
        val nestingSuffix = instance.options.reuseSuffix

        var returnValue: String = super.process(source)
        // Returned unchanged when it has the suffix but no prefix.
        if (!returnValue.contains(nestingPrefix)) {
            if (returnValue.contains(nestingSuffix)) {
                return returnValue
            }
        }

        for (i in pattern.findAll(returnValue)) {
            if (i.groups.size != 4) continue

            val wholeMatch = i.groups[0]?.value ?: continue
            val pattern = i.groups[1]?.value ?: continue
            val target = i.groups[2]?.value ?: continue
            val function = i.groups[3]?.value
            // Group 2 is the function name, so for "key.a, upper(x)" the operation under upper
            // gets the key "key.a", its nested query, that query's translation and the parameters
            // "x".
            val operation: FunctionOperation = operations[target] ?: continue
            val matchQuery = "$nestingPrefix$pattern$nestingSuffix"
            val evaluation = super.process(matchQuery)
            returnValue = returnValue.replace(wholeMatch, operation.apply(source, matchQuery, pattern, evaluation, target, function))
        }

        return returnValue
    }
}
