/*
 * Runs EpgViewModel against repositories from AppHost, with a clock fixed at the test's start
 * time. One test loads the channels and checks how EpgRules picks the guide type for that count.
 * It then selects a channel and checks that today's schedule covers the day, with one programme on
 * air. The other test checks that selectDate snaps to the local midnight of the day holding the
 * given moment.
 */
package tv.accedo.one.app.epg

import android.os.Looper
import app.util.findCurrentItemIndex
import app.util.isOnAir
import java.util.Calendar
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.Repositories

/** The guide from the init screen's channel load to a channel's day schedule, from the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EpgGuideTest {
    private val host = AppHost()
    /**
     * Taken once, so the repositories, the view model and the on-air assertions all see the same
     * instant.
     */
    private val now = System.currentTimeMillis()
    private lateinit var viewModel: EpgViewModel

    @Before
    fun setUp() {
        host.serve()
        val repos = Repositories(host.app, now = { now })
        viewModel = EpgViewModel(host.app, repos.epg, repos.config, Provider { now })
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Polls the main looper for up to 10 seconds until the state is one of those given. It then
     * asserts, with the state actually reached in the failure message.
     */
    private fun awaitState(vararg states: EpgViewModel.State) {
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.state.value !in states && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("state ${viewModel.state.value}", viewModel.state.value in states)
    }

    @Test
    fun `a channel's schedule for today comes from the guide's channels`() {
        viewModel.loadChannels()
        awaitState(EpgViewModel.State.CHANNELS_LOADED)
        assertEquals(listOf("channel-1", "channel-2"), viewModel.channels.map { it.id })
        // Two channels on a phone open the overview; a TV opens the channel guide.
        assertEquals(EpgRules.EpgType.OVERVIEW, EpgRules.getType(viewModel.channels.size, isDesktop = false))
        assertEquals(EpgRules.EpgType.CHANNEL, EpgRules.getType(viewModel.channels.size, isDesktop = true))

        // selectChannel suspends, and runBlocking waits for it. The wait below also drains work
        // posted to the main looper.
        runBlocking { viewModel.selectChannel("channel-2") }
        awaitState(EpgViewModel.State.SCHEDULE_LOADED)
        val schedule = viewModel.schedules
        val day = viewModel.selectedDay
        assertTrue(day.isToday)
        // Hour-long programmes cover the day, each overlapping it, and one of them is on air now.
        assertTrue(schedule.size >= 24)
        assertTrue(schedule.all { it.scheduleEndsAtEpoch > day.startOfDay && it.scheduleStartsAtEpoch < day.endOfDay })
        val onAir = schedule[schedule.findCurrentItemIndex(now)]
        assertTrue(onAir.isOnAir(now))
        assertTrue(onAir["scheduleTitle"] in listOf("Nature Hour", "Classic Film", "Science Today"))
    }

    @Test
    fun `a date selects the local day that holds it`() {
        // Worked case: the last millisecond of a day moves the time state back to 00:00:00.000 of
        // that same day.
        val lastMs = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 3, 23, 59, 59); set(Calendar.MILLISECOND, 999) }
        viewModel.selectDate(lastMs.time, false)
        val midnight = (lastMs.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(midnight.timeInMillis, viewModel.timeStateManager.currentCalendar.timeInMillis)
        // One millisecond later is the next local midnight, so the selected day starts exactly
        // there.
        viewModel.selectDate(java.util.Date(lastMs.timeInMillis + 1), false)
        assertEquals(lastMs.timeInMillis + 1, viewModel.selectedDay.startOfDay)
    }
}
