/*
 * Evaluates templates against a BindingContext built from two named dictionaries. It covers plain
 * key paths and a Liquid filter chain, and tr lookups into the translations dictionary that return
 * the key itself when no entry exists.
 */
package tv.accedo.one.core.databinding

import app.binding.createDictionary
import org.junit.Assert.assertEquals
import org.junit.Test

class BindingContextTest {
    private val context = BindingContext(
        createDictionary("item", mapOf("title" to "Hello", "video" to mapOf("duration" to 3725))),
        createDictionary("translations", mapOf("button" to mapOf("close" to "Close"))),
    )

    @Test
    fun aSimpleBindingReadsTheKeyPath() {
        assertEquals("Hello", context.evaluate("{{ item.title }}"))
    }

    @Test
    fun aLiquidTemplateRunsTheDateUtcFilter() {
        // dateUTC reads 3725 as 1 h 2 min 5 s, so '%kh %Mmin' yields "1h 02min" and the seconds
        // are dropped.
        assertEquals("Hello (1h 02min)", context.evaluate("{{ item.title }} ({{ item.video.duration | dateUTC: '%kh %Mmin' }})"))
    }

    @Test
    fun trGivesThePresentTranslation() {
        assertEquals("Close", context.tr("button.close"))
    }

    @Test
    fun trFallsBackToTheKeyForAMissingTranslation() {
        assertEquals("button.open", context.tr("button.open"))
    }
}
