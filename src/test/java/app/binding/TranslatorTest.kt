/*
 * Resolves dotted keys through the nested JSON of a namespace loaded for a locale, and returns the
 * key itself when nothing matches.
 */
package app.binding

import org.junit.Assert.assertEquals
import org.junit.Test

class TranslatorTest {
    @Test
    fun missingKeyFallsBackToTheKey() {
        TranslationBindings.reset("en")
        TranslationBindings.addNamespace("en", "translations", """{"button":{"close":"Close"}}""")
        assertEquals("Close", Translator.instance.translate("button.close"))
        assertEquals("button.missing", Translator.instance.translate("button.missing"))
    }
}
