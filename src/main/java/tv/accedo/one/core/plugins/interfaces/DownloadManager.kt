package tv.accedo.one.core.plugins.interfaces

import android.content.Context
import androidx.lifecycle.LiveData
import app.api.ApiResult
import app.user2.SettingsStore
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import javax.inject.Provider
import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.model.content.VideoStream

/**
 * Downloads items for offline playback and reports their state.
 */
interface DownloadManager {
    suspend fun clear()

    suspend fun deleteDownload(itemId: String)

    suspend fun getDownload(itemId: String): LiveData<OneDownload?>

    suspend fun getDownloads(): LiveData<List<OneDownload>>

    suspend fun isDownloaded(itemId: String): Boolean

    fun getLatestErrorEvent(): LiveData<ErrorEvent>

    fun download(contentItem: ContentItem)

    fun pauseDownload(itemId: String)

    fun resumeDownload(itemId: String)

    enum class DownloadState {
        INITIALIZING,
        QUEUED,
        DOWNLOADING,
        PAUSED,
        DOWNLOADED,
        EXPIRED,
        FAILED,
    }

    /**
     * progress is the percentage done, size the expected size in bytes.
     */
    data class OneDownload(
        val metadata: Metadata,
        val state: DownloadState,
        val progress: Float = 0f,
        val size: Long = 0L,
    ) {
        /**
         * What is stored per download; failed marks a start or renewal that did not succeed.
         */
        @Serializable
        data class Metadata(
            val contentItem: ContentItem,
            val tvShow: ContentItem? = null,
            val videoStream: VideoStream = VideoStream(),
            val downloadDescriptor: DownloadDescriptor = DownloadDescriptor(),
            val failed: Boolean = false,
        )
    }

    data class ErrorEvent(
        val contentItem: ContentItem,
        val error: ApiResult.Failure<*>,
    ) {
        /** Set once the error has been shown, so a redelivered event is not shown again. */
        var handled: Boolean = false

        /** The failed item, for the bindings of the error message ("item"). */
        val details get() = app.binding.createDictionary("item", contentItem)
    }

    interface DownloadManagerFactory {
        fun create(
            context: Context,
            offlineConfig: OfflineConfig,
            contentRepository: ContentRepository,
            playbackRepository: PlaybackRepository,
            preferencesDataStore: SettingsStore,
            networkTimeProvider: Provider<Long?>,
        ): DownloadManager
    }
}
