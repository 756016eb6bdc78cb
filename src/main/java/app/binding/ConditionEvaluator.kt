package app.binding

import app.util.resolveKeyPath
import app.logging.Logger
import org.semver4j.Semver
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.Condition

object ConditionEvaluator {
    class ConditionException(message: String, cause: Exception? = null) : Exception(message, cause)

    /**
     * Determines if the provided subject and value are the same type.
     * @param subject – Value that will be compared.
     * @param value Value that the subject will be compared to.
     */
    fun isSameType(subject: Any?, value: Any?): Boolean {
        /**
         * Two nulls count as the same type, but Int and Double do not, so 1 and 1.0 differ.
         */
        return subject?.javaClass == value?.javaClass
    }

    private val semverPattern by lazy {
        // Accepts two or three numeric parts with an optional suffix, e.g. "1.2" or "1.2.3-beta".
        // A bare "1" does not match.
        Regex("^\\d+\\.\\d+(?:\\.\\d+)?(?:-\\S+)?$")
    }

    /**
     * Attempt to parse both subject and value as Semver.
     * @param subject The first part to be compared within the expression.
     * @param value The second part to be compared within the expression.
     */
    private fun parseSemverPair(
        subject: Any?,
        value: Any?
    ): Pair<Semver?, Semver?> {
        // Both sides must look like versions. Otherwise the result stays (null, null) and callers
        // compare the raw values.
        if (subject is String &&
            value is String &&
            subject.contains('.') &&
            value.contains('.') &&
            semverPattern.matches(subject) &&
            semverPattern.matches(value)
        ) {
            // A parse failure is logged, not thrown, so the comparison goes on with the raw
            // values.
            try {
                return Semver.coerce(subject)
                    ?.withClearedBuild() to Semver.coerce(value)
                    ?.withClearedBuild()
            } catch (e: Exception) {
                Logger.error(e, "Failed to parse subject '$subject' or value '$value' as Semver.")
            }
        }
        return null to null
    }

    /**
     * Evaluates the condition, returning [default] if it can't be evaluated.
     */
    fun evaluateConditionSafely(
        condition: Condition,
        context: BindingContext,
        default: Boolean = false
    ): Boolean {
        // Only ConditionException maps to default. Other exception types still propagate.
        return try {
            evaluateCondition(condition, context)
        } catch (e: ConditionException) {
            default
        }
    }

    /**
     * Compares two values (value and subjectValue) based on the operator in the condition.
     */
    fun evaluateCondition(
        condition: Condition,
          context: BindingContext
    ): Boolean {
        // Chains are handled first. Their own subject and value are not read here.
        if (condition.isConditionChain()) {
            return evaluateConditionChain(condition, context)
        }

        val subject = condition.subject
        val value = condition.value
        val operator = condition.operator

        // Unary means the key path resolves. A missing value defaults to true, and false asks for
        // absence. A non-Boolean value goes through toBoolean(), so "yes" counts as false.
        if (operator != null && condition.isUnary(operator) && subject != null) {
            val keyPathExists = hasKeyPath(subject, context)
            return isEqual(keyPathExists, value ?: true)
        }

        if (operator != null &&
            condition.isBinary(operator) &&
            value != null &&
            subject != null
        ) {
            // Lists and maps are rejected here, before any lookup.
            if (!isSupportedValueType(value)) {
                throw ConditionException("Unsupported value '$value' for binary condition.")
            }

            // EQ and NE compare against an empty subject when the key path can't be resolved,
            // the other operators rethrow
            val subjectValue = try {
                lookupKeyPath(subject, context)
            } catch (e: DictionaryException) {
                if (operator != Condition.Operator.EQ && operator != Condition.Operator.NE) {
                    throw ConditionException("Couldn't resolve subject for Operator '$operator', with subject '$subject' and value '$value'.", e)
                } else {
                    ""
                }
            }
            // String values may hold bindings and are resolved against the context. Other types
            // are used as they are.
            val resolvedValue = if (value is String) context.evaluate(value) else value

            // Each comparison first converts the value to the subject's type, so subject 5 and
            // value "5" are equal.
            return when (operator) {
                Condition.Operator.GT, Condition.Operator.LT, Condition.Operator.GTE, Condition.Operator.LTE -> compareOrdered(subjectValue, resolvedValue, operator)
                Condition.Operator.EQ -> isEqual(subjectValue, resolvedValue)
                Condition.Operator.NE -> !isEqual(subjectValue, resolvedValue)
                else -> throw ConditionException("Unsupported Operator '$operator', with subject '$subject' and value '$value'.")
            }
        }

        if (operator != null &&
            condition.isMembership(operator) &&
            value != null &&
            subject != null
        ) {
            return try {
                when (operator) {
                    Condition.Operator.IN, Condition.Operator.NIN -> {
                        // IN and NIN resolve the subject as a binding expression. The intersect
                        // operators look it up as a key path instead.
                        val subjectValue = context.evaluate(subject)
                        // A list literal is used directly. A string, or the text of any other
                        // value, is taken as a key path to the collection.
                        val collection = when (value) {
                            is List<*> -> value
                            is String -> lookupKeyPath(value, context)
                            else -> lookupKeyPath(value.toString(), context)
                        }
                        val result = isInCollection(subjectValue, collection)
                        if (operator == Condition.Operator.IN) result else !result
                    }

                    Condition.Operator.DOES_INTERSECT, Condition.Operator.DOES_NOT_INTERSECT -> {
                        val set1 = lookupKeyPath(subject, context)

                        val set2 = when (value) {
                            is List<*> -> value
                            is String -> lookupKeyPath(value, context)
                            else -> lookupKeyPath(value.toString(), context)
                        }

                        val result = doesIntersect(set1, set2)
                        if (operator == Condition.Operator.DOES_INTERSECT) result else !result
                    }

                    else -> throw ConditionException("Unsupported Operator '$operator', with subject '$subject' and value '$value'.")
                }
            } catch (e: DictionaryException) {
                // Lookup failures on either side become ConditionException, so
                // evaluateConditionSafely returns its default.
                throw ConditionException("Couldn't resolve value for Operator '$operator', with subject '$subject' and value '$value'.", e)
            }
        }

        // Reached for a null operator, a missing subject or value, or an operator that is not
        // unary, binary or membership.
        throw ConditionException("Unsupported Operator '$operator'.")
    }

    /**
     * Resolves the bindings of the key path, if any, and looks it up in the context.
     * @throws DictionaryException if the lookup finds nothing.
     */
    private fun lookupKeyPath(keyPath: String, context: BindingContext): Any {
        // Bindings are resolved only when the path contains "{{". The result is then split on
        // dots, so "a.b.0" becomes ["a", "b", "0"].
        val resolvedPath = if (keyPath.contains("{{")) context.evaluate(keyPath) else keyPath
        // Any null result throws, so callers never receive null.
        return context.variables.resolveKeyPath(resolvedPath.split("."))
            ?: throw DictionaryException("KeyPath lookup for path '$keyPath' has failed.")
    }

    /**
     * Chains conditions, based on the Condition.Operator within the ConditionChain.
     */
    private fun evaluateConditionChain(
        conditionChain: Condition,
        context: BindingContext
    ): Boolean {
        // A missing or empty list is false for both AND and OR.
        if (conditionChain.conditions.isNullOrEmpty()) {
            return false
        }

        // Any operator other than AND or OR leaves this false for the whole chain.
        var result = false
        for (condition in conditionChain.conditions) {
            if (conditionChain.operator == Condition.Operator.AND) {
                // AND stops at the first false, so reaching the end means every condition held.
                if (!evaluateCondition(condition, context)) {
                    return false
                }
                result = true
            } else if (conditionChain.operator == Condition.Operator.OR) {
                // OR stops at the first true. An exception from any inner condition ends the whole
                // chain.
                if (evaluateCondition(condition, context)) {
                    return true
                }
                result = false
            }
        }

        return result
    }

    /**
     * Operation: EQ
     * Compares two values for equality.
     * @param subjectValue Value to compare. Can be of any type: string, int, double, boolean.
     * @param value Value to compare with, after type conversion.
     * @throws ConditionException if the two values are not of the same type
     */
    fun isEqual(subjectValue: Any?, value: Any?): Boolean {
        // Conversion runs first, so subject 3 and value "3" compare as 3 and 3. A failed
        // conversion throws.
        val convertedValue = convertToSubjectType(subjectValue, value)

        // Two nulls pass this check but then fall to else, which returns false.
        if (!isSameType(subjectValue, convertedValue)) {
            throw ConditionException("subject and value types are different")
        }
        // When both sides parse as versions, equality follows the parsed versions rather than the
        // text.
        val (subjectSemver, valueSemver) = parseSemverPair(subjectValue, convertedValue)

        if (subjectSemver != null && valueSemver != null) {
            return subjectSemver == valueSemver
        }

        // The types already match, so these casts cannot fail. Any other type is never equal.
        return when (subjectValue) {
            is Int -> subjectValue == convertedValue as Int
            is String -> subjectValue == convertedValue as String
            is Boolean -> subjectValue == convertedValue as Boolean
            is Double -> subjectValue == convertedValue as Double
            else -> false
        }
    }

    /**
     * Operation: IN, NIN
     * Checks if the subjectValue is in a collection.
     * @param subjectValue The subject to check. Can be of any simple (not an array) type: string, int, double, boolean.
     * @param collection The collection to check against. Can be an array or dictionary.
     * If this is a dictionary, the keys will be tested.
     */
    fun isInCollection(
        subjectValue: Any?,
        collection: Any?
    ): Boolean {
        // Null elements and elements of other types are skipped. A supported element that can't be
        // converted makes isEqual throw, e.g. subject 5 against "abc".
        if (collection is Collection<*>) {
            for (element in collection) {
                if (element != null &&
                    isSupportedValueType(element) &&
                    isEqual(subjectValue, element)
                ) {
                    return true
                }
            }
        } else if (collection is Map<*, *>){
            for (element in collection.keys) {
                if (element != null &&
                    isSupportedValueType(element) &&
                    isEqual(subjectValue, element)
                ) {
                    return true
                }
            }
        } else {
            // A null or scalar collection throws instead of returning false.
            throw ConditionException("IN / NIN operation couldn't completed. Subject is not Map or Array")
        }

        return false
    }

    /**
     * Operation: DOES_INTERSECT, DOES_NOT_INTERSECT
     * Checks if the values intersect.
     * @param set1 List of values. Can be an array or dictionary. If this is a dictionary, the keys will be tested.
     * @param set2 List of values to test. Can be an array or dictionary. If this is a dictionary, the keys will be tested.
     */
    fun doesIntersect(
        set1: Any?,
        set2: Any?        
    ): Boolean {
        // Set equality uses plain equals without conversion, so 1 and "1" do not intersect.
        val subjectSet = (
                when (set1) {
                    is Collection<*> -> set1
                    is Map<*, *> -> set1.keys
                    else -> throw ConditionException("DOES_INTERSECT / DOES_NOT_INTERSECT operation couldn't be completed. Subject is not a Map or Array")
                }
        ).toSet()

        val comparingSet = (when (set2) {
            is Collection<*> -> set2
            is Map<*, *> -> set2.keys
            else -> throw ConditionException("DOES_INTERSECT / DOES_NOT_INTERSECT operation couldn't be completed. Value is not a Map or Array")
        }
        ).toSet()

        // Two empty sets count as intersecting, while one empty set never does.
        if (subjectSet.isEmpty() && comparingSet.isEmpty()) {
            return true
        }

        return subjectSet.intersect(comparingSet).isNotEmpty()
    }

    private fun compareOrdered(
        subjectValue: Any?,
        value: Any?,
        operator: Condition.Operator
    ): Boolean {
        val convertedValue = convertToSubjectType(subjectValue, value)
        // Booleans can't be ordered. Conversion runs first, so subject 10 with value "9" compares
        // as 10 > 9.
        if (!(isOrderableType(convertedValue) && isSameType(subjectValue, convertedValue))) {
            throw ConditionException("subject and value types are different, or orderable value type is not allowed (it's a boolean)")
        }

        val (subjectSemver, valueSemver) = parseSemverPair(subjectValue, convertedValue)

        if (subjectSemver != null && valueSemver != null) {
            // Version order is used here, which can differ from text order, e.g. "1.10.0" against
            // "1.9.0".
            val cmp = subjectSemver.compareTo(valueSemver)
            return when (operator) {
                Condition.Operator.GT -> cmp > 0
                Condition.Operator.LT -> cmp < 0
                // else covers GTE, since only the four ordered operators reach this method.
                Condition.Operator.LTE -> cmp <= 0
                else -> cmp >= 0
            }
        }

        // Strings compare lexicographically, so subject "10" is less than value 9 once the value
        // is converted to "9".
        return when (operator) {
            Condition.Operator.GT ->
                when (subjectValue) {
                    is Int -> subjectValue > convertedValue as Int
                    is String -> subjectValue.compareTo(convertedValue as String) > 0
                    is Double -> subjectValue > convertedValue as Double
                    else -> false
                }

            Condition.Operator.LT -> when (subjectValue) {
                is Int -> subjectValue < convertedValue as Int
                is String -> subjectValue.compareTo(convertedValue as String) < 0
                is Double -> subjectValue < convertedValue as Double
                else -> false
            }

            Condition.Operator.LTE -> when (subjectValue) {
                is Int -> subjectValue <= convertedValue as Int
                is String -> subjectValue.compareTo(convertedValue as String) <= 0
                is Double -> subjectValue <= convertedValue as Double
                else -> false
            }

            else -> when (subjectValue) {
                is Int -> subjectValue >= convertedValue as Int
                is String -> subjectValue.compareTo(convertedValue as String) >= 0
                is Double -> subjectValue >= convertedValue as Double
                else -> false
            }
        }
    }

    /**
     * Tries to convert the type from value to the type of subjectValue.
     * @param subjectValue This value is the one that stands in the left side of the binary operator.
     * @return Converted value to the JSON type of subject, or `comparingValue` itself.
     */
    private fun convertToSubjectType(
        subjectValue: Any?,
        comparingValue: Any?
    ): Any? {
        var comparingConv = comparingValue

        // Conversion runs only when the types differ. A null subject matches no branch, so the
        // value is returned unchanged.
        if (!isSameType(subjectValue, comparingValue)) {
            try {
                // Only the Int and Double branches can throw, e.g. subject 3 with value 3.5,
                // because "3.5".toInt() fails. Boolean conversion never throws.
                when (subjectValue) {
                    is Int -> comparingConv = comparingValue.toString().toInt()
                    is String -> comparingConv = comparingValue.toString()
                    is Double -> comparingConv = comparingValue.toString().toDouble()
                    is Boolean -> comparingConv = comparingValue.toString().toBoolean()
                }
            } catch (e: NumberFormatException) {
                throw ConditionException("subject and value types are different and to convert the value to type of the subject has failed", e)
            }
        }

        return comparingConv
    }

    /**
     * The scalar types a binary value, or a collection element, may have.
     */
    private fun isSupportedValueType(value: Any?): Boolean {
        return (value is Int) ||
                (value is Double) ||
                (value is Boolean) ||
                (value is String)
    }

    /**
     * Same as the supported value types except Boolean, which has no order.
     */
    private fun isOrderableType(value: Any?): Boolean {
        return (value is Int) ||
                (value is Double) ||
                (value is String)
    }

    /**
     * Any exception, not only a failed lookup, reports the path as absent.
     */
    fun hasKeyPath(subjectKeyPath: String, context: BindingContext): Boolean {
        return try {
            lookupKeyPath(subjectKeyPath, context)
            true
        } catch (e: Exception) {
            false
        }
    }
}
