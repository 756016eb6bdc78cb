/*
 * Keeps a persisted list of download metadata and exposes it as LiveData, leaving the actual media
 * transfer to subclasses. On construction, a background job reads the saved list from encrypted
 * file storage and flags entries that have no stream URL as failed. It then registers for settings
 * changes. A download request goes through downloadItem: it inserts a placeholder entry,
 * prefetches images, fetches the episode's show and the download descriptor, picks a stream,
 * caches subtitles locally and hands off to startDownload or renewDownload. List changes here end
 * in syncDownloads, which writes the list to disk and pushes fresh values to every observer on the
 * main thread.
 */
package tv.accedo.one.core.offline

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.api.ApiResult
import app.binding.BindingContexts
import app.logging.Logger
import javax.inject.Provider
import app.user2.SettingsStore
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import app.util.getImageUrl
import app.util.ignore
import app.util.selectStream as selectBestVideoStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.reflect.typeOf
import secure.storage.KeyValueStorage.StorageException
import secure.storage.SecureFileStorage
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.Subtitle
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.plugins.interfaces.DownloadManager.ErrorEvent
import tv.accedo.one.core.plugins.interfaces.DownloadManager.OneDownload
import tv.accedo.one.core.resource.ResourceLoader

/**
 * Subclasses supply the conversion to OneDownload, start, renew, pause and resume, plus the
 * settings-change callback.
 */
abstract class DownloadManagerBase(
    val context: Context,
    val offlineConfig: OfflineConfig,
    // Repositories
    val contentRepository: ContentRepository,
    val playbackRepository: PlaybackRepository,
    // DataStores
    val preferencesDataStore: SettingsStore,
    // Providers
    val networkTimeProvider: Provider<Long?>,
) : DownloadManager, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Serializes the disk write and the LiveData update in syncDownloads, so two overlapping syncs
     * cannot interleave their writes or publish out of order.
     */
    private val mutex = Mutex()
    private val secureFileStorage: SecureFileStorage = SecureFileStorage(context, "offlineMode")
    /**
     * Copy-on-write, so the loops and finds over this list do not throw while another coroutine
     * adds or removes an entry.
     */
    private val metadatas: MutableList<OneDownload.Metadata> = CopyOnWriteArrayList()
    val downloads: MutableLiveData<List<OneDownload>> = MutableLiveData(emptyList())
    /**
     * Per-item LiveData created on demand by getDownload and refreshed by syncDownloads; entries
     * are never removed here.
     */
    val downloadsById: MutableMap<String, MutableLiveData<OneDownload?>> = mutableMapOf()
    val mutableLatestErrorEvent: MutableLiveData<ErrorEvent> = MutableLiveData()
    /**
     * clear, downloadItem and syncDownloads join this before touching the list, so they never act
     * on a list that is still loading.
     */
    private val loadJob: Job

    init {
        loadJob = GlobalScope.launch {
            try {
                val deserializedValue =
                    secureFileStorage.read<ArrayList<OneDownload.Metadata>>(DOWNLOADS_KEY, typeOf<ArrayList<OneDownload.Metadata>>())
                metadatas.addAll(deserializedValue.map {
                    // An entry saved without a stream URL cannot be resumed, so it comes back
                    // marked failed instead of being dropped.
                    if (it.videoStream.url.isBlank()) it.copy(
                        failed = true
                    )
                    else it
                })
            } catch (e: StorageException) {
                // A read failure leaves the list empty, and the listener below is still
                // registered.
                Logger.error(e)
            }
            preferencesDataStore.settingsPrefs.registerOnSharedPreferenceChangeListener(this@DownloadManagerBase)
        }
    }

    override suspend fun clear() {
        loadJob.join()
        metadatas.forEach {
            // Removes the item's prefetched image, plus the show image, taken from tvShow.id or
            // else contentItem.tvShowId.
            ResourceLoader.deletePrefetchedResource(it.contentItem.id)
            (it.tvShow?.id ?: it.contentItem.tvShowId)?.let { tvShowId ->
                ResourceLoader.deletePrefetchedResource(tvShowId)
            }
        }
        metadatas.clear()
        // Writes the now-empty list to disk and clears every observer's value.
        syncDownloads()
    }

    abstract suspend fun List<OneDownload.Metadata>.toOneDownloads(): List<OneDownload>

    override suspend fun deleteDownload(itemId: String) {
        Logger.info("deleteDownload($itemId)")
        metadatas.firstOrNull { it.contentItem.id == itemId }?.let {
            // The list is synced before the files are removed, so observers drop the item first.
            metadatas.remove(it)
            syncDownloads()
            ResourceLoader.deletePrefetchedResource(it.contentItem.id)
            // The show image is shared by episodes and is deleted only when no remaining entry has
            // the same tvShowId.
            it.contentItem.tvShowId?.let { tvShowId ->
                if (metadatas.find { metadata ->
                        metadata.contentItem.tvShowId == tvShowId
                    } == null) {
                    ResourceLoader.deletePrefetchedResource(tvShowId)
                }
            }
        }
    }

    override suspend fun getDownload(itemId: String): LiveData<OneDownload?> {
        // An existing LiveData is reused so current observers keep receiving updates. The value is
        // set directly, so this must run on the main thread.
        val downloadById = downloadsById[itemId]?.let { it } ?: MutableLiveData()
        downloadById.value = metadatas.toOneDownloads().find {
            it.metadata.contentItem.id == itemId
        }
        downloadsById[itemId] = downloadById

        return downloadById
    }

    override suspend fun getDownloads(): LiveData<List<OneDownload>> {
        downloads.value = metadatas.toOneDownloads()
        return downloads
    }

    override suspend fun isDownloaded(itemId: String): Boolean {
        // Only DOWNLOADED counts: an EXPIRED, failed or unknown item gives false.
        return metadatas.toOneDownloads()
            .find { it.metadata.contentItem.id == itemId }?.state == DownloadState.DOWNLOADED
    }

    override fun getLatestErrorEvent(): LiveData<ErrorEvent> {
        return mutableLatestErrorEvent
    }

    /**
     * Uses postValue, so it can be called from any thread. Without a failure argument, an empty
     * Failure is reported.
     */
    fun postError(
        contentItem: ContentItem,
        message: String,
        error: ApiResult.Failure<*> = ApiResult.Failure<Any>(),
    ) {
        Logger.error(error.reason, message)
        mutableLatestErrorEvent.postValue(
            ErrorEvent(contentItem, error)
        )
    }

    /**
     * Passing false refreshes the observers from memory without rewriting the stored file.
     */
    suspend fun syncDownloads(writeToDisk: Boolean = true) {
        loadJob.join()
        mutex.withLock {
            if (writeToDisk) {
                // Stored as an ArrayList so the type matches the one read back at load time.
                secureFileStorage.write(DOWNLOADS_KEY, ArrayList(metadatas), typeOf<ArrayList<OneDownload.Metadata>>())
            }

            val allDownloads = metadatas.toOneDownloads()
            // LiveData.setValue must run on the main thread.
            withContext(Dispatchers.Main) {
                downloads.value = allDownloads
                downloadsById.forEach { cache ->
                    cache.value.value =
                        allDownloads.find { it.metadata.contentItem.id == cache.key }
                }
            }
        }
    }

    override fun download(contentItem: ContentItem) {
        (GlobalScope.launch(Dispatchers.Main) { downloadItem(contentItem) }).ignore()
    }

    private suspend fun downloadItem(item: ContentItem) {
        loadJob.join()
        val downloadState = getDownload(item.id).value?.state
        // A download already in progress or paused is left alone, so a repeated request has no
        // effect.
        if (downloadState == DownloadState.INITIALIZING ||
            downloadState == DownloadState.QUEUED ||
            downloadState == DownloadState.DOWNLOADING ||
            downloadState == DownloadState.PAUSED
        ) return
        // For example, an EXPIRED item is renewed, while a failed or unknown item (null state)
        // starts fresh.
        val isRenew =
            downloadState == DownloadState.DOWNLOADED || downloadState == DownloadState.EXPIRED
        val metaToReplace = metadatas.firstOrNull { it.contentItem.id == item.id }
        val metaToAdd = OneDownload.Metadata(item)
        // The placeholder takes the old entry's position, or is appended, and the sync inside
        // replace shows it at once.
        replace(metadatas, metaToReplace, metaToAdd)

        // Prefetch the item image
        ResourceLoader.fetchFile(
            item.id, BindingContexts.createBindingContext(item).getImageUrl(
                offlineConfig.properties.itemImage)
        )

        // Fetch tvShow if needed
        var tvShow: ContentItem? = null
        if (item.subtype == "TV_SHOW_EPISODE") {
            // A missing show reference yields an empty id, which goes to the repository as is.
            val tvShowId: String =
                BindingContexts.createBindingContext(item).evaluate("{{item.refs.tvShow}}") as? String ?: ""
            when (val result = withContext(Dispatchers.IO) { contentRepository.fetchTvShow(tvShowId) }) {
                is ApiResult.Failure -> {
                    // The placeholder stays in the list, flagged failed, so the user can see the
                    // item and retry it.
                    markAsFailed(metadatas, metaToAdd)
                    postError(
                        item,
                        "Could not fetch tvShow for episode.",
                        result
                    )
                    return
                }
                is ApiResult.Success -> {
                    tvShow = result.data
                }
            }
        }
        tvShow?.let {
            ResourceLoader.fetchFile(
                it.id, BindingContexts.createBindingContext(it).getImageUrl(
                    offlineConfig.properties.itemImage)
            )
        }

        // Fetch download descriptor
        val downloadId: String =
            BindingContexts.createBindingContext(item).evaluate("{{item.refs.download}}") as? String ?: ""
        val downloadDescriptor: DownloadDescriptor =
            when (val result =
                withContext(Dispatchers.IO) { playbackRepository.fetchDownloadDescriptor(downloadId) }) {
                is ApiResult.Failure -> {
                    // Without entitlement, the entry is removed entirely instead of being kept as
                    // failed.
                    if (result.errorCode == NetworkErrorCodes.ENTITLEMENT_REQUIRED) {
                        deleteDownload(item.id)
                    } else {
                        markAsFailed(metadatas, metaToAdd)
                    }
                    postError(
                        item,
                        "Failed to fetch downloadDescriptor. Not doing anything.",
                        result
                    )
                    return
                }
                is ApiResult.Success -> result.data
            }

        // Open so that subclasses can restrict the choice to the formats their downloader
        // supports.
        val videoStream = getBestSupportedOfflineStream(downloadDescriptor.downloadInfo)
        // No best match of resource
        if (videoStream == null) {
            markAsFailed(metadatas, metaToAdd)
            postError(
                item,
                "No downloadable streams found in DownloadDescriptor."
            )
            return
        }

        // If we have sidecar subtitles queue them up
        val subtitles = mutableListOf<Subtitle>()
        downloadDescriptor.downloadInfo.subtitles.forEach { subtitle ->
            val file =
                ResourceLoader.fetchFile(item.id + "_" + subtitle.internalId.replace("/", "_") + "_vtt", subtitle.url)
            // A single subtitle that cannot be fetched fails the whole download; nothing is handed
            // to the subclass.
            if (file == null) {
                markAsFailed(metadatas, metaToAdd)
                postError(
                    item,
                    "Failed to fetch sidecar subtitle '${subtitle.url}'"
                )
                return
            }
            // Saved descriptors point at the local copy, so subtitles work offline.
            subtitles.add(subtitle.copy(url = Uri.fromFile(file).toString()))
        }

        val newDownloadDescriptor = downloadDescriptor.copy(
            downloadInfo = downloadDescriptor.downloadInfo.copy(
                subtitles = subtitles
            )
        )
        val newMetadata =
            OneDownload.Metadata(
                item,
                tvShow,
                videoStream,
                newDownloadDescriptor
            )
        val success =
            if (isRenew) renewDownload(newMetadata) else startDownload(newMetadata)
        // The placeholder is replaced by the complete metadata, marked failed when the subclass
        // reports false.
        replace(metadatas, metaToAdd, newMetadata.copy(failed = !success))
        if (!success) {
            postError(
                item,
                "The underlying downloadManager has failed while performing start/renew download."
            )
        }
    }

    abstract override fun pauseDownload(itemId: String)
    abstract suspend fun startDownload(metadata: OneDownload.Metadata): Boolean
    abstract suspend fun renewDownload(metadata: OneDownload.Metadata): Boolean
    abstract override fun resumeDownload(itemId: String)

    private suspend fun markAsFailed(
        list: MutableList<OneDownload.Metadata>,
        itemToMarkFailed: OneDownload.Metadata,
    ) {
        replace(list, itemToMarkFailed, itemToMarkFailed.copy(failed = true))
    }

    /**
     * Looks the item up with equals. For example, for entries [A, B, C], replacing B with B2 gives
     * [A, B2, C]. A null or absent item gives index -1, so the new entry is appended. Every call
     * ends in a full sync, including a disk write.
     */
    private suspend fun replace(
        list: MutableList<OneDownload.Metadata>, itemToReplace: OneDownload.Metadata?,
        itemToReplaceWith: OneDownload.Metadata,
    ) {
        val index = list.indexOf(itemToReplace)
        list.remove(itemToReplace)
        if (index >= 0) list.add(index, itemToReplaceWith) else list.add(itemToReplaceWith)

        syncDownloads()
    }

    /**
     * By default, the stream is chosen by the shared selectStream helper.
     */
    open fun getBestSupportedOfflineStream(downloadInfo: PlaybackDescriptor.PlaybackInfo): VideoStream? =
        downloadInfo.selectBestVideoStream()

    companion object {
        // Key of the stored metadata list within the encrypted storage file.
        private const val DOWNLOADS_KEY = "oneDownloads"
    }
}
