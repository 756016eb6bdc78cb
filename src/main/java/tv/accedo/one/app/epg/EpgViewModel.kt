package tv.accedo.one.app.epg

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user3.ConfigRepository
import app.user3.EpgRepository
import app.util.addDays
import app.util.getImageUrl
import app.util.getScheduleDurationMs
import app.util.startOfDay
import app.util.toCalendar
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.content.ContentItem

/**
 * The programme guide's data: the channels, the days to pick from, the selected channel's
 * schedule for the selected day, and every channel's current schedule for the overview.
 */
@HiltViewModel
class EpgViewModel @Inject constructor(
    application: Application,
    val epgRepository: EpgRepository,
    private val configRepository: ConfigRepository,
    private val networkTimeProvider: Provider<Long>,
) : AndroidViewModel(application) {

    enum class State {
        CHANNELS_LOADING, CHANNELS_LOADED, CHANNELS_EMPTY,
        SCHEDULE_LOADING, SCHEDULE_LOADED, SCHEDULE_EMPTY,
        ALL_SCHEDULES_LOADING, ALL_SCHEDULES_LOADED, ALL_SCHEDULES_EMPTY,
    }

    /** A day of the guide, from local midnight to the next; equal days have the same start. */
    data class Day(val startOfDay: Long, val label: String) {
        internal var clock: () -> Long = { System.currentTimeMillis() }

        val endOfDay: Long get() = startOfDay.toCalendar().addDays(1).timeInMillis

        val isToday: Boolean get() = clock() in startOfDay..<endOfDay

        /** The day ended less than a day ago: it was today until the last midnight. */
        val wasToday: Boolean get() = clock() in endOfDay..<endOfDay.toCalendar().addDays(1).timeInMillis
    }

    /** The start of the selected day, as the schedule requests use it. */
    inner class TimeStateManager {
        val currentCalendar: Calendar get() = selectedDay.startOfDay.toCalendar()
    }

    val timeStateManager = TimeStateManager()

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> = _state

    private val _days = MutableLiveData<List<Day>>()

    /** The days to pick from, posted once the channels are loaded. */
    val channelsLiveData: LiveData<List<Day>> = _days

    var channels: List<ContentItem> = emptyList()
        private set

    var schedules: List<ContentItem> = emptyList()
        private set

    var channelSchedules: Map<ContentItem, List<ContentItem>> = emptyMap()
        private set

    var selectedChannel: ContentItem? = null
        private set

    val epgConfig: Schedule.Properties by lazy {
        runCatching {
            configRepository.getS3Config().features.schedule
                .firstOrNull { it.enabled && it.key == Schedule.KEY_PROGRAM_LIST }?.properties
        }.getOrNull() ?: Schedule.Properties()
    }

    fun epgConfig(): Schedule.Properties = epgConfig

    val formFactor: EpgRules.FormFactor get() = EpgRules.FormFactor.of(getApplication())

    var scrollPosition: Int = 0

    val today: Day get() = dayOf(networkTimeProvider.get())

    var selectedDay: Day = today
        private set

    private var channelsJob: Job? = null
    private var scheduleJob: Job? = null

    private fun dayOf(time: Long): Day {
        val start = time.toCalendar().startOfDay().timeInMillis
        val label = runCatching { SimpleDateFormat(epgConfig.tabBarDateFormat, Locale.getDefault()) }
            .getOrElse { SimpleDateFormat("E d", Locale.getDefault()) }
            .format(Date(start))
        return Day(start, label).also { it.clock = { networkTimeProvider.get() } }
    }

    /** The config's days before and after today. */
    private fun days(): List<Day> {
        val todayStart = today.startOfDay
        return (-epgConfig.dateSelectorDateIntervalPast..epgConfig.dateSelectorDateIntervalFuture).map {
            dayOf(todayStart.toCalendar().addDays(it).timeInMillis)
        }
    }

    fun loadChannels() {
        channelsJob?.cancel()
        channelsJob = viewModelScope.launch {
            _state.value = State.CHANNELS_LOADING
            val result = epgRepository.loadChannels()
            channels = if (result is ApiResult.Success) channelListResolver(result) else emptyList()
            if (channels.isEmpty()) {
                _state.value = State.CHANNELS_EMPTY
            } else {
                _days.value = days()
                _state.value = State.CHANNELS_LOADED
            }
        }
    }

    /** Loads the channels unless they are held or loading; [force] loads them in any case. */
    fun loadChannelsAgain(force: Boolean) {
        if (force || (channels.isEmpty() && channelsJob?.isActive != true)) loadChannels()
    }

    suspend fun selectChannel(id: String) {
        selectedChannel = channels.firstOrNull { it.id == id } ?: channels.firstOrNull()
        loadChannelSchedule()
    }

    fun selectDay(day: Day) {
        selectedDay = day
        scrollPosition = 0
        loadChannelSchedule()
    }

    /** Selects [day] again, e.g. when the day changed at midnight, and reloads its schedule. */
    fun reselectDay(day: Day) {
        selectedDay = day
        _days.value = days()
        loadChannelSchedule()
    }

    /** Selects the day that holds [date]; [reload] also loads that day's schedule. */
    fun selectDate(date: Date, reload: Boolean) {
        selectedDay = dayOf(date.time)
        if (reload) loadChannelSchedule()
    }

    private fun loadChannelSchedule() {
        val channel = selectedChannel ?: return
        scheduleJob?.cancel()
        scheduleJob = viewModelScope.launch {
            _state.value = State.SCHEDULE_LOADING
            val result = scheduleFetcher(channel)
            schedules = if (result is ApiResult.Success) scheduleResolver(result) else emptyList()
            _state.value = if (schedules.isEmpty()) State.SCHEDULE_EMPTY else State.SCHEDULE_LOADED
        }
    }

    /** Loads every channel's current schedule for the overview. */
    fun loadSchedules() = loadAllSchedules(showLoading = true)

    /** Loads the overview's schedules again without showing the loading state. */
    fun refreshSchedules() = loadAllSchedules(showLoading = false)

    private fun loadAllSchedules(showLoading: Boolean) {
        scheduleJob?.cancel()
        scheduleJob = viewModelScope.launch {
            if (showLoading) _state.value = State.ALL_SCHEDULES_LOADING
            if (channels.isEmpty()) {
                val result = epgRepository.loadChannels()
                if (result is ApiResult.Success) channels = channelListResolver(result)
            }
            val result = allSchedulesFetcher()
            val byId = (result as? ApiResult.Success)?.data.orEmpty()
            val mapping = LinkedHashMap<ContentItem, List<ContentItem>>()
            channels.forEach { channel -> mapping[channel] = byId[channel.id].orEmpty() }
            channelSchedules = scheduleMappingLoader(mapping)
            _state.value = if (channelSchedules.isEmpty()) State.ALL_SCHEDULES_EMPTY else State.ALL_SCHEDULES_LOADED
        }
    }

    fun findSchedule(id: String): ContentItem? =
        schedules.firstOrNull { it.id == id } ?: channelSchedules.values.flatten().firstOrNull { it.id == id }

    /** Puts the channel's logo url and title, from the schedule config, into the channel. */
    fun bindChannelLogo(channel: ContentItem): ContentItem {
        val context = GlobalBindingContext.withElement(channel)
        channel["channelImageUrl"] = context.getImageUrl(epgConfig.channelImage)
        channel["channelTitle"] = context.evaluate(epgConfig.channelTitle)
        return channel
    }

    /** Puts the programme's image, title, subtitle and time, from the schedule config, into it. */
    fun bindNowPlayingLogo(content: ContentItem): ContentItem {
        val context = GlobalBindingContext.withElement(content)
        content["scheduleImageUrl"] = context.getImageUrl(epgConfig.scheduleImage)
        content["scheduleTitle"] = context.evaluate(epgConfig.scheduleTitle)
        content["scheduleSubtitle"] = context.evaluate(epgConfig.scheduleSubTitle)
        content["scheduleSubTitle"] = content["scheduleSubtitle"]
        content["scheduleAirTime"] = runCatching { SimpleDateFormat(epgConfig.scheduleTimeFormat, Locale.getDefault()) }
            .getOrElse { SimpleDateFormat("HH:mm", Locale.getDefault()) }
            .format(Date(content.scheduleStartsAtEpoch))
        content["scheduleStartsAt"] = content["scheduleAirTime"]
        // The slot's length as a time of day from midnight UTC, so a 30-minute slot reads 0h 30m.
        content["scheduleDuration"] = runCatching { SimpleDateFormat(epgConfig.scheduleDurationFormat, Locale.getDefault()) }
            .getOrElse { SimpleDateFormat("H'h' m'm'", Locale.getDefault()) }
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(content.getScheduleDurationMs()))
        content["scheduleDescription"] = context.evaluate(epgConfig.scheduleDescription)
        return content
    }

    suspend fun resolveChannels(channels: List<ContentItem>): List<ContentItem> = channelBindingParallelMap(channels)

    suspend fun resolveSchedule(schedule: List<ContentItem>): List<ContentItem> =
        scheduleBindingParallelMap(schedule.sortedBy { it.scheduleStartsAtEpoch })

    suspend fun resolveAllSchedules(
        schedule: LinkedHashMap<ContentItem, List<ContentItem>>
    ): Map<ContentItem, List<ContentItem>> {
        val resolved = LinkedHashMap<ContentItem, List<ContentItem>>()
        schedule.forEach { (channel, items) -> resolved[bindChannelLogo(channel)] = resolveSchedule(items) }
        return resolved
    }
}
