/*
 * Requests one channel's schedule for a window starting at the time manager's current calendar and
 * ending one day later, logging the window first.
 */
package tv.accedo.one.app.epg

import app.logging.Logger
import app.api.ApiResult
import app.util.addDays
import java.util.Calendar
import java.util.Date
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun EpgViewModel.scheduleFetcher(channel: ContentItem): ApiResult<List<ContentItem>> {
    // Cloned so that moving it a day never changes the time manager's shared calendar.
    val calendarStartOfDay = timeStateManager.currentCalendar.clone() as Calendar

    // Read before addDays so the start keeps the cloned time.
    val startTime = calendarStartOfDay.timeInMillis
    val endTime = calendarStartOfDay.addDays(1).timeInMillis

    Logger.log("Fetch schedule for channel ${channel.id}, from: ${Date(startTime)}, until: ${Date(endTime)}")

    return epgRepository.getSchedule(channel.id, startTime, endTime)
}
