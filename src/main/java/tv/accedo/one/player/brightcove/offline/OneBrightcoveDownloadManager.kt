/*
 * Runs offline downloads through Brightcove's OfflineCatalog and exposes them as OneDownload
 * entries for the shared DownloadManagerBase. Starting a download first acquires a DRM license
 * when the stream lists DRM entries, then fetches the available tracks, places the resulting
 * downloadable in the catalog's private cache by reflection, and asks the catalog to download the
 * video. Catalog download events are funnelled into postUpdates, which resyncs the download list
 * on the main thread and turns status code 16 into a posted error. The wifi-only setting is
 * applied when the catalog is built and again whenever it changes, both to the catalog flags and
 * to requests already stored in Brightcove's download database.
 */
package tv.accedo.one.player.brightcove.offline

import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import app.logging.Logger
import app.user2.SettingsStore
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import app.util.getConnectionType
import app.util.ignore
import app.util.isExpired
import app.util.selectStream as selectBestVideoStream
import brightcove.toVideo

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle

import com.brightcove.player.drm.CustomerRightsTokenConfig
import com.brightcove.player.edge.AbstractOfflineCatalog
import com.brightcove.player.edge.OfflineCallback
import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitterImpl
import com.brightcove.player.event.EventListener
import com.brightcove.player.model.Video
import com.brightcove.player.network.DownloadStatus
import com.brightcove.player.offline.MediaDownloadable
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadHelper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.offline.DownloadManagerBase
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.plugins.interfaces.DownloadManager.OneDownload

import java.io.File
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Acts both as the app's download manager and as the catalog's download event listener, so every
 * catalog event comes back through the on-Download callbacks below.
 */
class OneBrightcoveDownloadManager(
    context: Context,
    offlineConfig: OfflineConfig,
    contentRepository: ContentRepository,
    playbackRepository: PlaybackRepository,
    preferencesDataStore: SettingsStore,
    networkTimeProvider: Provider<Long?>
) : DownloadManagerBase(context, offlineConfig, contentRepository, playbackRepository, preferencesDataStore, networkTimeProvider), MediaDownloadable.DownloadEventListener {

    /**
     * Downloaded files go under filesDir/brightcoveDownloads, per the download file creator.
     */
    private val catalog = OfflineCatalog.Builder(context, EventEmitterImpl(), "")
        .setBaseURL("https://edge.api.brightcove.com/playback/v1")
        .setDownloadFileCreator { File(context.filesDir, OFFLINE_FOLDER) }
        .build().apply {
            // An unset preference counts as wifi-only, so on a fresh install mobile, metered and
            // roaming downloads all start disallowed.
            val wifiOnly = preferencesDataStore.getBoolean("download_over_wifi_only", true)
            setMobileDownloadAllowed(!wifiOnly)
            setMeteredDownloadAllowed(!wifiOnly)
            setRoamingDownloadAllowed(!wifiOnly)
            // Registers this manager for catalog events; the callbacks it triggers use
            // getDownloads and syncDownloads.
            addDownloadEventListener(this@OneBrightcoveDownloadManager)
        }

    override suspend fun clear() {
        // Base state is cleared first; afterwards every video the catalog still reports as queued
        // is deleted one by one.
        super.clear()
        catalog.findAllQueuedVideoDownload().forEach { catalog.deleteVideo(it) }
    }

    override suspend fun deleteDownload(itemId: String) {
        // Removes the catalog's copy before the base class drops its own record of the item.
        catalog.deleteVideo(itemId)
        super.deleteDownload(itemId)
    }

    /**
     * Only streams with DRM entries need a license request; a clear stream counts as renewed and
     * returns true at once.
     */
    override suspend fun renewDownload(metadata: OneDownload.Metadata): Boolean {
        if (metadata.videoStream.drms.isNotEmpty()) {
            return suspendCoroutine { continuation ->
                catalog.requestPurchaseLicense(
                    metadata.videoStream.toVideo(metadata.contentItem),
                    object : EventListener {
                        override fun processEvent(event: Event) {
                            // The first event delivered resolves the call: true only when its type
                            // is odrmLicenseAcquired, false for any other type.
                            continuation.resume(event.type == "odrmLicenseAcquired")
                        }
                    },
                    CustomerRightsTokenConfig.empty()
                )
            }
        }
        return true
    }

    override suspend fun startDownload(metadata: OneDownload.Metadata): Boolean {
        // A failed license request stops the download before any track lookup, so DRM content is
        // never queued without keys.
        if (!renewDownload(metadata)) {
            Logger.warn("Failed to acquire DRM license keys for content ${metadata.contentItem.id}")
            return false
        }
        val video = metadata.videoStream.toVideo(metadata.contentItem)
        // Waits up to 31 000 ms for the track callback; if it has not fired by then the block
        // yields null, run is skipped, and the method logs a warning and returns false.
        withTimeoutOrNull(31000L) {
            suspendCancellableCoroutine<Pair<MediaDownloadable, Bundle>> { cont ->
                catalog.getMediaFormatTracksAvailable(video) { downloadable, bundle ->
                    cont.resume(downloadable to bundle)
                }
            }
        }?.run {
            // Attaches the bundle returned with the tracks to the downloadable before it is
            // stored.
            first.setConfigurationBundle(second)
            // Places the configured downloadable in the catalog's own cache under the video id
            // before downloadVideo is called with that same video.
            getMediaDownloadableCache(catalog)[video.id] = first
            // Suspends until the catalog reports success or failure of queuing; the result is that
            // outcome, not the completion of the download itself.
            return suspendCoroutine { cont ->
                catalog.downloadVideo(video, object : OfflineCallback<DownloadStatus> {
                    override fun onSuccess(downloadStatus: DownloadStatus?) {
                        cont.resume(true)
                    }
                    override fun onFailure(error: Throwable?) {
                        Logger.error(error, "Failed to start download for content ${metadata.contentItem.id}")
                        cont.resume(false)
                    }
                })
            }
        }
        Logger.warn("Failed to create downloadable ${metadata.contentItem.id}")
        return false
    }

    /**
     * Builds one OneDownload per metadata entry, pairing it with the catalog's current status for
     * that content id.
     */
    override suspend fun List<OneDownload.Metadata>.toOneDownloads(): List<OneDownload> {
        return map {
            // Statuses are read one item at a time, in list order, inside withContext(Dispatchers.IO).
            val downloadStatus = withContext(Dispatchers.IO) {
                catalog.getVideoDownloadStatus(it.contentItem.id)
            }
            OneDownload(
                metadata = it,
                state = getOneStatus(downloadStatus, it),
                progress = downloadStatus.progress.toFloat(),
                size = downloadStatus.maxSize.toLong()
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getMediaDownloadableCache(catalog: AbstractOfflineCatalog): ConcurrentHashMap<String, MediaDownloadable> {
        // Reads the private mediaDownloadableCache field of AbstractOfflineCatalog by reflection;
        // a missing field or a different map type makes this throw.
        val cacheField = AbstractOfflineCatalog::class.java.getDeclaredField("mediaDownloadableCache")
        cacheField.isAccessible = true
        return cacheField.get(catalog) as ConcurrentHashMap<String, MediaDownloadable>
    }

    /**
     * The checks run in a fixed order: a failed flag beats everything, then an empty stream url
     * means INITIALIZING, then expiry, and only then the catalog code.
     */
    private fun getOneStatus(downloadStatus: DownloadStatus, metadata: OneDownload.Metadata): DownloadState {
        if (metadata.failed)
            return DownloadState.FAILED
        if (metadata.videoStream.url.isEmpty())
            return DownloadState.INITIALIZING
        // Expiry is judged against network time when the provider has one, otherwise against the
        // device clock.
        if (metadata.downloadDescriptor.isExpired(networkTimeProvider.get() ?: System.currentTimeMillis())) {
            return DownloadState.EXPIRED
        }
        // Brightcove download status codes
        return when (downloadStatus.code) {
            // Example: code -2 gives QUEUED, code 8 gives DOWNLOADED, and any code not listed,
            // such as 16, gives FAILED.
            8 -> DownloadState.DOWNLOADED
            4 -> DownloadState.EXPIRED
            -4 -> DownloadState.PAUSED
            -3, -2, -1, 1 -> DownloadState.QUEUED
            0 -> DownloadState.INITIALIZING
            2 -> DownloadState.DOWNLOADING
            else -> DownloadState.FAILED
        }
    }

    /**
     * Callers that pass no status get a freshly built DownloadStatus.
     */
    private fun postUpdates(video: Video? = null, status: DownloadStatus = DownloadStatus()) {
        // Each event launches its own coroutine on the main thread; the returned Job is discarded.
        GlobalScope.launch(Dispatchers.Main) {
            // Resyncs the whole download list, whatever the event was.
            syncDownloads(false)
            // Only status code 16 produces a user-facing error, using the status's reason message
            // resource.
            if (status.code == 16) {
                // The matching download is the one whose stream url equals the event video's id;
                // if none matches, no error is posted.
                getDownloads().value?.firstOrNull { it.metadata.videoStream.url == video?.id }?.also {
                    postError(
                        it.metadata.contentItem,
                        context.getString(status.reasonMessage)
                    )
                }
            }
        }.ignore()
    }

    /**
     * Invokes the private queueNextBatch method of Brightcove's network DownloadManager by
     * reflection; a missing method makes the call throw.
     */
    private fun queueNextBatch(downloadManager: com.brightcove.player.network.DownloadManager) =
        com.brightcove.player.network.DownloadManager::class.java.getDeclaredMethod("queueNextBatch").run {
            isAccessible = true
            invoke(downloadManager)
        }

    /**
     * Only DASH is offered to the stream selector for offline playback.
     */
    override fun getBestSupportedOfflineStream(downloadInfo: PlaybackDescriptor.PlaybackInfo) =
        downloadInfo.selectBestVideoStream(listOf(VideoStream.StreamType.DASH))

    override fun onDownloadCanceled(video: Video) {
        // Cancellation and deletion only log; they trigger no resync.
        Logger.debug("onDownloadCanceled()")
    }

    override fun onDownloadCompleted(video: Video, downloadStatus: DownloadStatus) {
        // Completion, failure, pause, progress, request and start all route through postUpdates.
        postUpdates(video, downloadStatus)
    }

    override fun onDownloadDeleted(video: Video) {
        Logger.debug("onDownloadDeleted()")
    }

    override fun onDownloadFailed(video: Video, downloadStatus: DownloadStatus) {
        postUpdates(video, downloadStatus)
    }

    override fun onDownloadPaused(video: Video, downloadStatus: DownloadStatus) {
        postUpdates(video, downloadStatus)
    }

    override fun onDownloadProgress(video: Video, downloadStatus: DownloadStatus) {
        postUpdates(video, downloadStatus)
    }

    override fun onDownloadRequested(video: Video) {
        // Request and start events carry no status, so the default status is used.
        postUpdates(video)
    }

    override fun onDownloadStarted(video: Video, estimatedSize: Long, mediaProperties: MutableMap<String, Serializable>) {
        postUpdates(video)
    }

    /**
     * Only the download_over_wifi_only key is handled; any other key is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "download_over_wifi_only" -> {
                // Re-reads the setting with the same default of true used when the catalog was
                // built.
                val wifiOnly = preferencesDataStore.getBoolean("download_over_wifi_only", true)
                catalog.setMobileDownloadAllowed(!wifiOnly)
                catalog.setMeteredDownloadAllowed(!wifiOnly)
                catalog.setRoamingDownloadAllowed(!wifiOnly)
                // Apply the new network rules to the requests stored in Brightcove's download database
                val dbPath = context.getDatabasePath("default")
                // The database named default may not exist before the first download request, in
                // which case stored rows are left alone.
                if (dbPath.exists()) {
                    try {
                        SQLiteDatabase.openDatabase(dbPath.absolutePath, null, 0).use { db ->
                            val updatedValues = ContentValues().apply {
                                put("allowedOverMetered", if (catalog.isMeteredDownloadAllowed) 1 else 0)
                                put("allowedOverMobile", if (catalog.isMobileDownloadAllowed) 1 else 0)
                                put("allowedOverRoaming", if (catalog.isRoamingDownloadAllowed) 1 else 0)
                            }
                            // A null where clause updates every row of DownloadRequest, so
                            // requests already queued take on the new flags as 1 or 0.
                            db.update("DownloadRequest", updatedValues, null, null)
                        }
                    } catch (e: Exception) {
                        // Database errors are logged and swallowed, so the FileDownloader step
                        // below still runs.
                        Logger.error(e)
                    }
                } else
                    Logger.info("There is no available database for Brightcove downloads yet.")
                // A null app context from FileDownloadHelper means FileDownloader has not been set
                // up, so pausing and requeueing are skipped.
                if (FileDownloadHelper.getAppContext() != null) {
                    try {
                        val connectionType = context.getConnectionType()
                        // pauseAll runs in both branches. queueNextBatch runs only when
                        // downloads are allowed on the current connection.
                        if (wifiOnly && connectionType != "WIFI") {
                            // Wifi-only while not on WIFI: active transfers are paused and nothing
                            // is requeued.
                            FileDownloader.getImpl().pauseAll()
                        } else if (!wifiOnly || connectionType == "WIFI") {
                            // Example: wifiOnly false on a mobile connection pauses all transfers,
                            // then queueNextBatch restarts queued work under the new flags.
                            FileDownloader.getImpl().pauseAll()
                            val manager = com.brightcove.player.network.DownloadManager.getInstance(context)
                            queueNextBatch(manager)
                        }
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                } else
                    Logger.info("Brightcove's FileDownloader is not available.")
            }
        }
    }

    override fun pauseDownload(itemId: String) {
        // Pause and resume go straight to the catalog by item id; the list is refreshed later when
        // the catalog reports a pause or progress event.
        catalog.pauseVideoDownload(itemId)
        Logger.info("pauseDownload($itemId)")
    }

    override fun resumeDownload(itemId: String) {
        catalog.resumeVideoDownload(itemId)
        Logger.info("resumeDownload($itemId)")
    }

    companion object {
        /**
         * Folder name under the app's filesDir that holds all Brightcove downloads.
         */
        const val OFFLINE_FOLDER = "brightcoveDownloads"

        /**
         * JvmField exposes FACTORY to Java callers as a plain static field.
         */
        @JvmField
        val FACTORY = object : DownloadManager.DownloadManagerFactory {
            // Creates a new manager, and with it a new catalog and listener registration, on every
            // call.
            override fun create(
                context: Context,
                offlineConfig: OfflineConfig,
                contentRepository: ContentRepository,
                playbackRepository: PlaybackRepository,
                preferencesDataStore: SettingsStore,
                networkTimeProvider: Provider<Long?>
            ): DownloadManager = OneBrightcoveDownloadManager(context, offlineConfig, contentRepository, playbackRepository, preferencesDataStore, networkTimeProvider)
        }
    }
}
