/*
 * Decodes visibility conditions with kotlinx.serialization. A chain keeps its operator and child
 * rules, and each child's right-hand value comes back as a plain Kotlin value: a string, a number
 * or a list. An operator name that the Operator enum lacks makes decoding throw instead of being
 * skipped.
 */
package tv.accedo.one.core.model.components

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The visibility rules of a page JSON (a component's properties.visibility).
 */
class ConditionDecodingTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun `a chain keeps its operator and nested rules with their plain values`() {
        val condition = json.decodeFromString(
            Condition.serializer(),
            """{"operator":"AND","conditions":[
                 {"left":"item.type","operator":"EQ","right":"ITEM"},
                 {"left":"item.video.duration","operator":"GT","right":60},
                 {"left":"item.tags","operator":"IN","right":["a","b"]}]}""",
        )
        assertTrue(condition.isConditionChain())
        // The values compare equal to a String, an Int and a List<String>, so JSON primitives and
        // arrays are unwrapped rather than kept as JSON elements.
        assertEquals(listOf("ITEM", 60, listOf("a", "b")), condition.conditions!!.map { it.value })
    }

    @Test(expected = SerializationException::class)
    fun `an unknown operator is refused`() {
        json.decodeFromString(Condition.serializer(), """{"left":"a","operator":"ROUGHLY","right":1}""")
    }
}
