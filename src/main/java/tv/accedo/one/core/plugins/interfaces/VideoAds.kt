package tv.accedo.one.core.plugins.interfaces

import android.content.Context
import android.view.View
import app.plugins.PluginLoader.VideoPlayerSession
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.Advertisement
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackItem

/**
 * Plays ads around or inside the content of a player session and reports them to listeners.
 */
interface VideoAds {
    val name: String
    val view: View
    val isAdsBeingPlayed: Boolean
    val isOverlayShowing: Boolean

    fun setPlayer(session: VideoPlayerSession, config: S3Config)

    fun addListener(listener: AdsListener)

    fun removeListener(listener: AdsListener)

    suspend fun setMediaMetadata(playbackItem: PlaybackItem, metadata: AdsMetadata)

    /**
     * Every callback does nothing unless overridden.
     */
    interface AdsListener {
        fun onAdEvent(videoAds: VideoAds, event: AdEvent, adInfo: AdInfo) {}

        fun onAdPositionUpdate(currentPositionSeconds: Int) {}

        fun onCuePointsChanged(cuePoints: List<Int>) {}
    }

    enum class AdEvent {
        AD_LOADED,
        AD_POD_START,
        AD_POD_COMPLETE,
        AD_START,
        AD_COMPLETE,
        AD_SKIPPED,
    }

    /**
     * The ad an event is about; implementations add what they know of it.
     */
    open class AdInfo

    /**
     * What the ad server is told about the content.
     */
    data class AdsMetadata(
        val videoId: String,
        val title: String,
        val durationMillis: Long,
        val parentalRating: String,
        val categories: List<String>,
        val currentTimeMillis: Long,
        val contentItem: ContentItem,
        val advertisements: List<Advertisement>,
        /** The stream's own ad id and cue points (milliseconds), given to client-side ads. */
        val adId: String = "",
        val adCuePoints: List<Long> = emptyList(),
    )

    fun interface VideoAdsFactory {
        fun create(context: Context, properties: String): VideoAds
    }
}
