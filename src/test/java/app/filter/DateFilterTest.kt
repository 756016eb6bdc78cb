/*
 * Renders 3725 seconds through the registered dateUTC Liquid filter: in UTC that is 1 h 2 min 5 s,
 * shown as "1h 02min".
 */
package app.filter

import liqp.Template
import liqp.filters.Filter
import org.junit.Assert.assertEquals
import org.junit.Test

class DateFilterTest {
    @Test
    fun liquidTemplateFormatsSecondsInUtc() {
        Filter.registerFilter(DateFilter())
        val text = Template.parse("{{ duration | dateUTC: '%kh %Mmin' }}").render(mapOf<String, Any>("duration" to 3725))
        assertEquals("1h 02min", text)
    }
}
