/*
 * Checks that ViewFactoryUtils.findTemplateIndex returns the index of the first rule whose
 * condition holds for the binding context. A live item matches the first rule and gets 0. A movie
 * fails that condition and falls to the rule with no condition, at index 1.
 */
package tv.accedo.one.dynamicui.utils

import app.binding.createDictionary
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.template.ItemTemplateRule

class ViewFactoryUtilsTest {
    private val rules = listOf(
        ItemTemplateRule(id = "live", condition = Condition("item.type", Condition.Operator.EQ, "live")),
        ItemTemplateRule(id = "default"),
    )

    @Test
    fun anItemTakesTheFirstTemplateWhoseConditionHolds() {
        val live = BindingContext(createDictionary("item", mapOf("type" to "live")))
        val movie = BindingContext(createDictionary("item", mapOf("type" to "movie")))
        assertEquals(0, ViewFactoryUtils.findTemplateIndex(rules, live))
        assertEquals(1, ViewFactoryUtils.findTemplateIndex(rules, movie))
    }
}
