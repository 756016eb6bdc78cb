/*
 * Checks that ConditionEvaluator resolves a dotted path such as "user.isLoggedIn" against the
 * dictionaries of a BindingContext and compares the value found with the condition's operand,
 * including ordering versions as semver and handling a path with no value.
 */
package app.binding

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.Condition

class ConditionEvaluatorTest {
    private val context = BindingContext(
        createDictionary("user", mapOf("isLoggedIn" to false)),
        createDictionary("app", mapOf("version" to "1.10.0")),
    )

    @Test
    fun equalityComparesWithTheSubjectsType() {
        // The config's "Sign in" entry: shown while user.isLoggedIn EQ false.
        val condition = Condition("user.isLoggedIn", Condition.Operator.EQ, false)
        assertTrue(ConditionEvaluator.evaluateCondition(condition, context))
    }

    @Test
    fun versionsCompareAsSemverNotAsText() {
        // Compared as text, "1.10.0" sorts before "1.9.0" because '1' < '9' at the third
        // character, while as a version the minor part 10 is greater than 9.
        val condition = Condition("app.version", Condition.Operator.GT, "1.9.0")
        assertTrue(ConditionEvaluator.evaluateCondition(condition, context))
    }

    @Test
    fun aMissingPathFailsAnOrderedComparisonSafely() {
        val condition = Condition("user.age", Condition.Operator.GTE, 18)
        assertFalse(ConditionEvaluator.evaluateConditionSafely(condition, context, default = false))
    }
}
