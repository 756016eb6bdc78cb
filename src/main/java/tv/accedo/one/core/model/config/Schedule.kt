/*
 * Holds serializable schedule settings: an enabled flag, a key and nested display properties, each
 * with a default that kotlinx.serialization uses when the field is absent. The nested properties
 * derive non-negative past and future day counts for the date selector from its interval, falling
 * back on the tab bar day count.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class Schedule(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: Properties = Properties(),
) {
    @Serializable
    data class Properties(
        val tabBarDays: Int = 7,
        val tabBarDateFormat: String = "E d",
        val tabBarDateFormatLiquid: String = "",
        val dateSelectorFormat: String = "ddd, MMM D",
        val dateSelectorDateInterval: DateSelectorDateInterval = DateSelectorDateInterval(),
        val channelCornerRadius: Int = 3,
        val channelTitle: String = "{{item.title}}",
        val channelImage: String = "item.images.thumbnail.landscape",
        val channelsRepeat: Boolean = true,
        val scheduleTimeFormat: String = "hh:mm aa",
        val scheduleTimeFormatLiquid: String = "",
        val scheduleDurationFormat: String = "H'h' m'm'",
        val scheduleDateFormat: String = "E, MMM d",
        val scheduleTodayDateFormat: String = "'Today', MMM d",
        val scheduleImage: String = "item.images.thumbnail.landscape",
        val scheduleTitle: String = "{{item.title}}",
        val scheduleSubTitle: String = "{{item.video.parentalRatings[0].advisoryCodes | join: ' + '}}",
        val scheduleDescription: String = "{{item.description}}",
        val forcedScheduleTimeLocale: String? = null,
        val channelOverviewEnabled: Boolean = false,
    ) {
        /**
         * Lazy, so it is computed once on first access; abs turns -3 into 3.
         */
        val dateSelectorDateIntervalPast: Int by lazy { abs(dateSelectorDateInterval.past) }
        /**
         * A null future falls back to tabBarDays, so the defaults give 7; a future of -2 gives 2.
         */
        val dateSelectorDateIntervalFuture: Int by lazy {
            abs(dateSelectorDateInterval.future ?: tabBarDays)
        }

        /**
         * The defaults mean zero days back and tabBarDays forward.
         */
        @Serializable
        data class DateSelectorDateInterval(
            val past: Int = 0,
            val future: Int? = null,
        )
    }

    companion object {
        const val KEY_PROGRAM_LIST = "programList"
    }
}
