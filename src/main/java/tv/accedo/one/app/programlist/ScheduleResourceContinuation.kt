/*
 * Builds a one-day window in epoch milliseconds from the view model's clock and day offset, logs
 * it, and asks the repository for one channel's schedule in that window.
 */
package tv.accedo.one.app.programlist

import app.api.ApiResult
import app.logging.Logger
import app.util.addDays
import app.util.startOfDay
import app.util.toCalendar
import java.util.Date
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun fetchScheduleResource(
    model: ProgramListViewModel,
    item: ContentItem,
): ApiResult<List<ContentItem>> {
    // The schedule covers one full day, starting at the beginning of the selected day
    val startCal =
        model.timeProvider.get().toCalendar().addDays(model.dayOffset).startOfDay()
    val startFrom = startCal.timeInMillis
    // With dayOffset 1, the window runs from tomorrow's start of day to the start of the day
    // after.
    val startTo = startCal.addDays(1).timeInMillis
    Logger.log(
        "Fetch schedule for channel ${item.id}, from: ${Date(startFrom)}, " +
            "until: ${Date(startTo)}",
    )
    return model.repository.getSchedule(item.id, startFrom, startTo)
}
