/*
 * Plain JUnit tests of the schedule extension functions and EpgViewModel.Day. programme stores the
 * schedule's start and end in seconds, while the checks pass times in milliseconds, so 1_000
 * seconds meets 1_000_000 ms.
 */
package tv.accedo.one.app.epg

import app.util.hasScheduleEnded
import app.util.isOnAir
import app.util.isOutsideBroadcastWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.accedo.one.core.model.content.ContentItem

/** On air, the broadcast window and day boundaries of the programme guide. */
class EpgRulesTest {
    private fun programme(startSeconds: Long, endSeconds: Long, before: Boolean = false, after: Boolean = false) =
        ContentItem().apply {
            put("id", "p")
            put("schedule", hashMapOf<String, Any?>(
                "startsAtEpoch" to startSeconds, "endsAtEpoch" to endSeconds,
                "playableBeforeBroadcast" to before, "playableAfterBroadcast" to after,
            ))
        }

    @Test
    fun `a programme is on air from its start up to, not at, its end`() {
        val p = programme(1_000, 2_000)
        // Worked numbers: start 1_000 s and end 2_000 s give on air from 1_000_000 to 1_999_999
        // ms. At 2_000_000 the programme is off air but not yet ended; it counts as ended from
        // 2_000_001.
        assertFalse(p.isOnAir(999_999))
        assertTrue(p.isOnAir(1_000_000))
        assertTrue(p.isOnAir(1_999_999))
        assertFalse(p.isOnAir(2_000_000))
        assertFalse(p.hasScheduleEnded(2_000_000))
        assertTrue(p.hasScheduleEnded(2_000_001))
    }

    @Test
    fun `outside the broadcast window only where the programme allows it`() {
        // Before the start, only playableBeforeBroadcast makes the programme outside the window;
        // after the end, only playableAfterBroadcast does. During the broadcast it is not outside
        // even with both flags set.
        assertTrue(programme(1_000, 2_000, before = true).isOutsideBroadcastWindow(500_000))
        assertFalse(programme(1_000, 2_000, before = true).isOutsideBroadcastWindow(2_500_000))
        assertTrue(programme(1_000, 2_000, after = true).isOutsideBroadcastWindow(2_500_000))
        assertFalse(programme(1_000, 2_000, before = true, after = true).isOutsideBroadcastWindow(1_500_000))
    }

    @Test
    fun `a day is today up to the next midnight, and was today for the day after`() {
        val start = 1_700_000_000_000L
        val day = EpgViewModel.Day(start, "d")
        val end = day.endOfDay
        // clock can be set, so "today" is checked at the day's start, its last millisecond and the
        // next midnight. The final assertion shows that equality does not depend on the clock.
        day.clock = { start }
        assertTrue(day.isToday)
        day.clock = { end - 1 }
        assertTrue(day.isToday)
        assertFalse(day.wasToday)
        day.clock = { end }
        assertFalse(day.isToday)
        assertTrue(day.wasToday)
        assertEquals(EpgViewModel.Day(start, "d"), day)
    }
}
