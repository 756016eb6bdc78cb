package app.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import tv.accedo.one.core.model.content.ContentItem

/**
 * Creates a SimpleDateFormat for UTC timestamps
 */
internal fun createUtcFormat(): SimpleDateFormat {
    // Returns a new instance per call, because SimpleDateFormat keeps mutable state while
    // formatting and parsing.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}

/**
 * Creates a SimpleDateFormat for hourly UTC timestamps
 */
internal fun createHourlyUtcFormat(): SimpleDateFormat {
    // Minutes and seconds are literal zeros, so 14:37:12 UTC formats as 14:00:00.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:00:00'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}

/**
 * Gets schedule duration from content item
 */
internal fun ContentItem.getScheduleDurationMs(): Long {
    // Negative when the end precedes the start.
    return this.scheduleEndsAtEpoch - this.scheduleStartsAtEpoch
}

/**
 * Calculates time since schedule start
 */
internal fun ContentItem.getTimeSinceScheduleStart(currentTimeMillis: Long): Long {
    return currentTimeMillis - this.scheduleStartsAtEpoch
}

/**
 * Determines if content has finished based on its scheduled end time
 */
internal fun ContentItem.hasScheduleEnded(currentTimeMillis: Long): Boolean {
    // Strict comparison: at exactly the end time the item has not ended, though isOnAir already
    // returns false.
    return this.scheduleEndsAtEpoch < currentTimeMillis
}

/**
 * Determines if content is currently on air based on scheduled start and end times
 */
internal fun ContentItem.isOnAir(currentTimeMillis: Long): Boolean {
    // End is exclusive, so at scheduleEndsAtEpoch the item is no longer on air.
    return currentTimeMillis in this.scheduleStartsAtEpoch..<this.scheduleEndsAtEpoch
}

/**
 * Finds the index of the item on air, else of the first item not yet ended, else 0.
 * Returns -1 for an empty list.
 */
internal fun List<ContentItem>.findCurrentItemIndex(currentTimeMillis: Long): Int {
    if (this.isEmpty()) return -1
    
    // indexOf finds the first item equal to the match, so equal duplicates resolve to the earlier
    // index.
    return this.firstOrNull { contentItem ->
        contentItem.isOnAir(currentTimeMillis)
    }?.let { return indexOf(it) }
        ?: this.firstOrNull { contentItem ->
            !contentItem.hasScheduleEnded(currentTimeMillis)
        }?.let { return indexOf(it) }
        ?: return 0
}

internal fun ContentItem.isOutsideBroadcastWindow(currentTimeMillis: Long): Boolean {
    return (schedulePlayableBeforeBroadcast && currentTimeMillis < scheduleStartsAtEpoch) ||
            (schedulePlayableAfterBroadcast && currentTimeMillis > scheduleEndsAtEpoch)
}

/**
 * Checks if schedule is playable outside broadcast hours
 * Returns true only if:
 * - Content is playable before broadcast AND current time is before start, OR
 * - Content is playable after broadcast AND current time is after end
 */
internal fun ContentItem.isPlayableOutsideBroadcast(currentTimeMillis: Long = System.currentTimeMillis()): Boolean {
    // Strict comparisons: at exactly the start or end time neither branch applies.
    return (schedulePlayableBeforeBroadcast && currentTimeMillis < scheduleStartsAtEpoch) ||
            (schedulePlayableAfterBroadcast && currentTimeMillis > scheduleEndsAtEpoch)
}
