/*
 * Extension helpers that change a Calendar in place and return the same instance so calls can be
 * chained, plus a conversion from epoch millis and a same-day check.
 */
package app.util

import java.util.Calendar
import java.util.TimeZone

fun Calendar.addDays(daysToAdd: Int): Calendar {
    return this.apply { add(Calendar.DAY_OF_MONTH, daysToAdd) }
}

/**
 * add() on HOUR moves the time by that many hours and carries into the date, so adding 3 hours to
 * 23:00 gives 02:00 on the next day.
 */
fun Calendar.addHours(hoursToAdd: Int): Calendar {
    return this.apply { add(Calendar.HOUR, hoursToAdd) }
}

fun Long.toCalendar(
    timeZone: TimeZone = TimeZone.getDefault()
): Calendar {
    // Setting the time zone after the millis keeps the same instant and only changes how the
    // fields read.
    return Calendar.getInstance().also {
        it.timeInMillis = this
        it.timeZone = timeZone
    }
}

@Suppress("MemberVisibilityCanBePrivate")
fun Calendar.toDate() = time

/**
 * Each calendar's fields are read in its own time zone, so the same instant can give a different
 * day in two zones.
 */
fun Calendar.isSameDay(other: Calendar) = (
    get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
    get(Calendar.MONTH) == other.get(Calendar.MONTH) &&
    get(Calendar.DAY_OF_MONTH) == other.get(Calendar.DAY_OF_MONTH)
)

fun Calendar.setHour(hour: Int): Calendar {
    return apply { set(Calendar.HOUR_OF_DAY, hour) }
}

fun Calendar.setMillisecond(millisecond: Int): Calendar {
    return apply { set(Calendar.MILLISECOND, millisecond) }
}

fun Calendar.setMinute(minute: Int): Calendar {
    return apply { set(Calendar.MINUTE, minute) }
}

fun Calendar.setSecond(second: Int): Calendar {
    return apply { set(Calendar.SECOND, second) }
}

/**
 * This changes the receiver itself, so 14:35:20.500 becomes 00:00:00.000 on the same date.
 */
fun Calendar.startOfDay(): Calendar {
    return setHour(0).setMinute(0).setSecond(0).setMillisecond(0)
}
