/*
 * Loads the item to play and holds the player's state in LiveData: the current playback item,
 * failures, up-next metadata and list, and ad tracking info. setVideo fills the playback item,
 * either from a local download when offline or through fetchVideo. The interrupt, progress, resume
 * and end-marker calls all read that current item, so they do nothing until setVideo has produced
 * one. Progress is always stored in userDataStore first. Then it goes to the item's beacon ref
 * when online, or as a binding-resolved event map to the beacon repository when offline.
 * fetchPlayNext uses the next-up refs of the loaded item to fill the meta and content list.
 */
package app.playback

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user2.UserDataStore
import app.user3.BeaconRepository
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import app.user3.fetchVideo
import app.util.AdTrackingInfo
import app.logging.Logger
import app.util.getAdTrackingInfo
import app.util.isNetworkConnected
import app.util.isPhone
import app.util.isTablet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.Meta
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.DownloadManager

/**
 * When downloadManager is null, setVideo never takes the offline download branch and always calls
 * fetchVideo.
 */
@HiltViewModel
class VideoPlayerViewModel @Inject constructor(
    application: Application,
    private val playbackRepository: PlaybackRepository,
    private val contentRepository: ContentRepository,
    private val userDataStore: UserDataStore,
    private val downloadManager: DownloadManager?, // may be null
    private val beaconRepository: BeaconRepository
) : AndroidViewModel(application) {

    /**
     * setVideo sets failures directly on Main. The coroutines on IO must use postValue instead.
     */
    private val _error = MutableLiveData<ApiResult.Failure<*>>()
    val error: LiveData<ApiResult.Failure<*>> = _error

    private val _playbackItem = MutableLiveData<PlaybackItem>()
    val playbackItem: LiveData<PlaybackItem> = _playbackItem

    private val _meta = MutableLiveData<Meta>()
    val meta: LiveData<Meta> = _meta

    private val _contentList = MutableLiveData<List<ContentItem>>()
    val contentList: LiveData<List<ContentItem>> = _contentList

    private val _adTrackInfo = MutableLiveData<AdTrackingInfo>()
    val adTrackInfo: LiveData<AdTrackingInfo> = _adTrackInfo

    private var videoId: String? = null
    private var videoType: String? = null
    private var searchParams: ItemSearchParams? = null

    val appContext: Context get() = getApplication<Application>().applicationContext

    /**
     * This is null while no playback item is loaded, and in that case fetchPlayNext returns
     * without a request.
     */
    val playedNextRefs: String? get() = playbackItem.value?.getContentItemPlayed()?.refsNext

    /**
     * Sends an interrupt at the item's end-marker position. It returns quietly when no item is
     * loaded.
     */
    fun seekToEndMarker() {
        val item = _playbackItem.value ?: return
        sendPlaybackInterrupt(item.markers.end)
    }

    // Runs in GlobalScope so it is not cancelled together with the view model
    fun sendPlaybackInterrupt(positionSeconds: Int) = GlobalScope.launch(Dispatchers.IO) {
        // Reads the LiveData value from an IO thread, so it sees whatever setVideo has published
        // so far, or null.
        val item = _playbackItem.value ?: return@launch
        val interrupt = item.refs?.interrupt
        if (interrupt.isNullOrBlank()) {
            return@launch
        }
        playbackRepository.sendInterrupt(interrupt, positionSeconds)
    }

    // Runs in GlobalScope so it is not cancelled together with the view model
    fun sendPlaybackProgress(positionSeconds: Int, durationSeconds: Int, progressEvent: Map<String, Any?>?, bindingContext: BindingContext?) = GlobalScope.launch(Dispatchers.IO) {
        if (durationSeconds <= 0) {
            return@launch // do not divide by zero
        }
        val item = _playbackItem.value ?: return@launch
        // Example: if markers.end is 1700 and position is 1750, finished is true. With a duration
        // of 1800 the percentage is (100*1750)/1800 = 97, because integer division truncates.
        val isFullyWatched = positionSeconds >= item.markers.end

        val progress = PlaybackDescriptor.Watched.Progress(
                percentage = (100 * positionSeconds) / durationSeconds,
                seconds = positionSeconds,
                finished = isFullyWatched
        )

        // Progress is always stored locally first
        userDataStore.setPlaybackProgress(item.contentItem.id, progress)

        // Offline: no progress beacon is sent through the playback repository
        if (!appContext.isNetworkConnected()) {
            // check and see if there is a presentation that we can process through the data binding logic.
            if (progressEvent != null && bindingContext != null) {
                // Each string value in the event is evaluated against the binding context before
                // the map is handed to the beacon repository.
                val processedEvent = resolveBindings(progressEvent, bindingContext)
                // Hand the resolved event to the beacon repository
                beaconRepository.sendBeacon(processedEvent)
            }
            return@launch
        }

        // Online path: only the repository beacon ref is used, and the progress event map is
        // ignored here.
        val beacon = item.refs?.beacon
        if (beacon.isNullOrBlank()) {
            return@launch // there is no data for us to send
        }

        Logger.debug("updatePlaybackProgress. position(s): $positionSeconds, ref: $beacon")

        // Only the seconds are sent. The percentage and finished flag stay in the local store.
        playbackRepository.sendProgressBeacon(beacon, progress.seconds)
    }

    /**
     * Entries with null values are dropped, string values are replaced by bindingContext.evaluate
     * results, and other values are copied unchanged. The non-null assertion holds because the
     * null values were filtered out first. Example: {"a": "text", "b": 3, "c": null} gives "a"
     * evaluated, "b" kept as 3 and no "c".
     */
    private fun resolveBindings(playbackEvent: Map<String, Any?>,bindingContext: BindingContext) : Map<String, Any>{
        val processedMap = mutableMapOf<String, Any>()
        for(key in playbackEvent.filterValues { it != null }.keys)
        {
            processedMap[key] = if(playbackEvent[key] is String){
                val processedContent = bindingContext.evaluate(playbackEvent[key] as String)
                processedContent
            }
            else
                playbackEvent[key]!!

        }

        return processedMap
    }

    /**
     * Unlike interrupt and progress, this runs in viewModelScope, so it is cancelled when the view
     * model is cleared. A failure is published to error.
     */
    fun sendPlaybackResume() = viewModelScope.launch(Dispatchers.IO) {
        val item = _playbackItem.value ?: return@launch
        val resume = item.refs?.resume
        if (resume.isNullOrBlank()) {
            return@launch
        }
        val result = playbackRepository.sendResume(resume)

        if (result is ApiResult.Failure) {
            _error.postValue(result)
        }
    }

    /**
     * Runs on Main so LiveData values can be assigned directly. The offline branch is taken only
     * when a download manager exists, there is no network, and the id is downloaded.
     */
    fun setVideo(id: String, type: String, searchParams: ItemSearchParams?) = viewModelScope.launch(Dispatchers.Main) {
        this@VideoPlayerViewModel.videoId = id
        this@VideoPlayerViewModel.videoType = type
        this@VideoPlayerViewModel.searchParams = searchParams

        if (downloadManager != null && !appContext.isNetworkConnected() && downloadManager.isDownloaded(id)) {
            // This takes the current value only. If it is null, the run block below reports a
            // NO_CODE failure instead of a playback item.
            val downloadInfo = downloadManager.getDownload(id).value

            downloadInfo
                ?.let { download ->
                    download
                        .metadata
                        .downloadDescriptor
                        .toPlaybackDescriptor()
                        .let { playbackDescriptor ->
                            playbackDescriptor.copy(
                                watched = PlaybackDescriptor.Watched(
                                    date = "",
                                    progress = userDataStore.getPlaybackProgress(id) ?: PlaybackDescriptor.Watched.Progress()
                                )
                            )
                        }
                        .let {
                            // The descriptor from the download is copied with progress from
                            // userDataStore, or a default Progress when none is stored.
                            PlaybackItem(
                                playbackDescriptor = it,
                                contentItem = download.metadata.contentItem,
                                contentItemPlayed = null
                            )
                        }
                        .let {
                            _playbackItem.value = it
                        }
                }
                ?: run {
                    _error.value =
                        ApiResult.Failure<PlaybackItem>(NetworkErrorCodes.NO_CODE)
                }
            // The offline branch ends here, so no network fetch is attempted.
            return@launch
        }

        // Reached when online, when there is no download manager, or when the id is not
        // downloaded.
        val result = fetchVideo(contentRepository, playbackRepository, id, type, searchParams)
        when (result) {
            is ApiResult.Success -> {
                _playbackItem.value = result.data
            }
            is ApiResult.Failure -> {
                _error.value = result
            }
        }
    }

    /**
     * Repository failures are ignored here and are not published to error.
     */
    fun fetchPlayNext() = viewModelScope.launch(Dispatchers.Main) {
        val refs = playedNextRefs ?: return@launch

        val result = withContext(Dispatchers.IO) {
            contentRepository.fetchUpNext(refs)
        }

        when (result) {
            is ApiResult.Success -> {
                // The meta is published even when its type matches neither case below, and then
                // the content list keeps its previous value.
                _meta.value = result.data.meta
                val currentDataList = result.data.data
                val metaType = _meta.value?.type

                if (metaType == "BINGE") {
                    _contentList.value = currentDataList.take(1)
                } else if (metaType == "UP_NEXT") {

                    // Phone is checked before tablet. Example: an UP_NEXT response with 8 items on
                    // a tablet publishes the first 5.
                    val itemCount = when {
                        appContext.isPhone -> 4
                        appContext.isTablet -> 5
                        else -> 3
                    }

                    _contentList.value = currentDataList.take(itemCount)
                }
            }
            is ApiResult.Failure -> {}
        }

    }

    /**
     * The callback runs on the IO thread. Nothing happens when the item has no videoPlayback refs.
     */
    fun fetchPlaybackDescriptor(contentItem : ContentItem, callback: (PlaybackDescriptor) -> Unit) = viewModelScope.launch(Dispatchers.IO){
        val videoRefs = contentItem.videoPlayback
        if(videoRefs == null){ return@launch }

        when (val playbackDescriptorResult = playbackRepository.fetchPlaybackDescriptor(videoRefs)){
            is ApiResult.Success -> {
                callback(playbackDescriptorResult.data)
            }
            is ApiResult.Failure -> { _error.postValue(playbackDescriptorResult) }
        }
    }

    fun requestAdvertisingTrackInfo() = viewModelScope.launch(Dispatchers.Main) {
        // If getAdTrackingInfo takes longer than 5000 ms, withTimeout cancels this coroutine and
        // adTrackInfo keeps its previous value.
        withTimeout(5000L) { // set timeout to 5 seconds
            val adTrackInfo = appContext.getAdTrackingInfo()
            Logger.info("Advertising track info: $adTrackInfo")

            _adTrackInfo.value = adTrackInfo
        }
    }
}
