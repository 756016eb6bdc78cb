/*
 * Holds the programme list state: the channels, the selected channel and day indexes, and the
 * programmes of the selected channel. loadChannels loads and resolves the channels, clamps the
 * selected index into range and then calls loadSchedule. loadSchedule cancels any running schedule
 * request before starting a new one, so only the latest selection writes programs and state. Both
 * steps report through one State LiveData, moving from a LOADING value to LOADED or EMPTY; a
 * failed request counts as an empty list. Titles, images and start times are written into the
 * items from the config's schedule properties.
 */
package tv.accedo.one.app.programlist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user3.ConfigRepository
import app.user3.EpgRepository
import app.util.getImageUrl
import app.util.isOnAir
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.content.ContentItem

/**
 * The programme list: the channels, the selected channel and day (0 = today), and that day's
 * programmes.
 */
@HiltViewModel
class ProgramListViewModel @Inject constructor(
    private val epgRepository: EpgRepository,
    private val configRepository: ConfigRepository,
    val timeProvider: Provider<Long>,
) : ViewModel() {

    /**
     * CHANNELS_ values come from loadChannels and SCHEDULE_ values from loadSchedule.
     */
    enum class State { CHANNELS_LOADING, CHANNELS_LOADED, CHANNELS_EMPTY, SCHEDULE_LOADING, SCHEDULE_LOADED, SCHEDULE_EMPTY }

    /** The channel and schedule requests, each as an [ApiResult]. */
    inner class Repository {
        suspend fun getChannels(): ApiResult<List<ContentItem>> = epgRepository.loadChannels()

        suspend fun getSchedule(channelId: String, from: Long, until: Long): ApiResult<List<ContentItem>> =
            epgRepository.getSchedule(channelId, from, until)
    }

    val repository = Repository()

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> = _state

    var channels: List<ContentItem> = emptyList()
        private set

    var programs: List<ContentItem> = emptyList()
        private set

    fun programs(): List<ContentItem> = programs

    var selectedChannelIndex: Int = 0
        private set

    var selectedDayIndex: Int = 0
        private set

    /** Days from today of the selected day. */
    val dayOffset: Int get() = selectedDayIndex

    /**
     * Returns the first programme on air at the time timeProvider gives; null when none is, or
     * before any schedule has loaded.
     */
    val currentProgram: ContentItem? get() = programs.firstOrNull { it.isOnAir(timeProvider.get()) }

    /**
     * Resolved on first use from the first enabled schedule feature keyed for the program list.
     * Any exception, or no match, gives default Properties; being lazy, it does not follow later
     * config changes.
     */
    private val properties: Schedule.Properties by lazy {
        runCatching {
            configRepository.getS3Config().features.schedule
                .firstOrNull { it.enabled && it.key == Schedule.KEY_PROGRAM_LIST }?.properties
        }.getOrNull() ?: Schedule.Properties()
    }

    /**
     * Kept so that a new schedule load can cancel the previous one.
     */
    private var scheduleJob: Job? = null

    /**
     * Returns null when channels is empty.
     */
    fun selectedChannel(): ContentItem? = channels.getOrNull(selectedChannelIndex)

    /** Loads the channels, then the selected channel's schedule; [disableAdaptiveHide] does not change what is loaded. */
    fun loadChannels(disableAdaptiveHide: Boolean = true) {
        viewModelScope.launch {
            _state.value = State.CHANNELS_LOADING
            val result = fetchChannelsResource(this@ProgramListViewModel)
            // A failed result counts as no channels and ends in CHANNELS_EMPTY.
            channels = if (result is ApiResult.Success) resolveChannels(this@ProgramListViewModel, result) else emptyList()
            if (channels.isEmpty()) {
                _state.value = State.CHANNELS_EMPTY
                return@launch
            }
            // Keeps an earlier selection across reloads but clamps it; for example, index 7 with 5
            // channels becomes 4. coerceIn would throw on an empty range, which the check above
            // rules out.
            selectedChannelIndex = selectedChannelIndex.coerceIn(channels.indices)
            _state.value = State.CHANNELS_LOADED
            loadSchedule()
        }
    }

    fun loadSchedule() {
        // Does nothing when no channel is selected.
        val channel = selectedChannel() ?: return
        // Cancelling the previous job keeps its late result from overwriting programs for a newer
        // selection.
        scheduleJob?.cancel()
        scheduleJob = viewModelScope.launch {
            _state.value = State.SCHEDULE_LOADING
            val result = fetchScheduleResource(this@ProgramListViewModel, channel)
            // A failure gives an empty list and so SCHEDULE_EMPTY.
            programs = if (result is ApiResult.Success) resolveSchedule(this@ProgramListViewModel, result) else emptyList()
            _state.value = if (programs.isEmpty()) State.SCHEDULE_EMPTY else State.SCHEDULE_LOADED
        }
    }

    fun selectDay(index: Int) {
        // Stored as given, without a range check, and the schedule reloads.
        selectedDayIndex = index
        loadSchedule()
    }

    /** Selects the channel at [position]; the list repeats its channels, so the position wraps. */
    suspend fun selectChannel(position: Int) {
        if (channels.isEmpty()) return
        // floorMod keeps the index between 0 and size - 1 even for negative positions. For
        // example, with 5 channels, 7 gives 2 and -1 gives 4.
        selectedChannelIndex = Math.floorMod(position, channels.size)
        loadSchedule()
    }

    suspend fun selectChannel(id: String) {
        // An unknown id is ignored and nothing reloads.
        val index = channels.indexOfFirst { it.id == id }
        if (index >= 0) selectChannel(index)
    }

    /** Puts the channel's title and logo url, from the schedule config, into the channel. */
    fun resolveChannelContext(channel: ContentItem): ContentItem {
        // Writes into the given item and returns that same instance.
        val context = GlobalBindingContext.withElement(channel)
        channel["channelTitle"] = context.evaluate(properties.channelTitle)
        channel["channelImageUrl"] = context.getImageUrl(properties.channelImage)
        return channel
    }

    suspend fun resolveChannelContexts(channels: List<ContentItem>): List<ContentItem> =
        coroutineScope { resolveChannelBindingContext(channels, this@ProgramListViewModel) }

    /** Puts the programme's title, subtitle and start time, from the schedule config, into it. */
    fun resolveScheduleContext(program: ContentItem): ContentItem {
        val context = GlobalBindingContext.withElement(program)
        program["scheduleTitle"] = context.evaluate(properties.scheduleTitle)
        program["scheduleSubtitle"] = context.evaluate(properties.scheduleSubTitle)
        // A pattern that SimpleDateFormat rejects falls back to HH:mm. The start epoch is
        // formatted in the default locale and time zone.
        program["scheduleStartsAt"] = runCatching { SimpleDateFormat(properties.scheduleTimeFormat, Locale.getDefault()) }
            .getOrElse { SimpleDateFormat("HH:mm", Locale.getDefault()) }
            .format(Date(program.scheduleStartsAtEpoch))
        return program
    }

    suspend fun resolveScheduleContexts(programs: List<ContentItem>): List<ContentItem> =
        coroutineScope { resolveScheduleBindingContext(programs.sortedBy { it.scheduleStartsAtEpoch }, this@ProgramListViewModel) }
}
