package tv.accedo.one.core.plugins.interfaces

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.util.Size
import android.view.View
import android.widget.MediaController
import androidx.annotation.DrawableRes
import androidx.annotation.MainThread
import androidx.core.os.bundleOf
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.Subtitle
import tv.accedo.one.core.model.content.VideoStream

interface VideoPlayer : MediaController.MediaPlayerControl {

    companion object

    fun interface VideoPlayerFactory {
        /**
         * Must be called on the main thread.
         */
        @MainThread fun createPlayer(context: Context): VideoPlayer
    }

    // region PlayerListeners

    interface PlayerListener {
        fun onId3Data(id3Data: String) {}
        fun onPlayerError(error: Exception) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onSeekCompleted(oldPositionMs: Long, newPositionMs: Long) {}
        fun onContentItemSelected(contentItem: ContentItem, type: Int) {}
        /** The DRM licence of contentItem ran out on the given attempt; the screen fetches a new descriptor. */
        fun onDrmSessionExpired(contentItem: ContentItem, attempt: Int) {}
    }

    /**
     * Held as a set, so registering the same listener twice keeps a single entry and it is called
     * once per event.
     */
    val playerListeners: MutableSet<PlayerListener>

    /**
     * Override this method behaviour to add specific logic when and how to add an player listener.
     * @see PlayerListener
     */

    fun addListener(listener: PlayerListener) {
        // Returns nothing, so a repeated add is silently ignored.
        playerListeners.add(listener)
    }

    // Copy of the registered listeners
    private fun listenersSnapshot(): List<PlayerListener> = playerListeners.toList()

    /**
     * Override this method behaviour to add specific logic when and how to remove an player listener.
     * @see PlayerListener
     */
    fun removeListener(listener: PlayerListener) {
        // Removing a listener that was never added leaves the set unchanged.
        playerListeners.remove(listener)
    }

    // endregion

    // region PlayerMetadata

    val version: String
    val frameRate: Float

    val size: Size
    val name: String
    val averageBitrate: Long
    val bitrate: Long
    val videoStream: VideoStream?
    val playbackItem: PlaybackItem?
    val builtInVideoAds: List<VideoAds>

    // endregion

    fun setMediaVolume(volume: Float)
    /** Applies a playback descriptor fetched again after the DRM session of contentItem expired; players without DRM ignore it. */
    fun handlePlaybackDescriptor(playbackDescriptor: PlaybackDescriptor, contentItem: ContentItem, attempt: Int) {}
    /**
     * By default playback starts from position 0 and begins as soon as the media is ready.
     */
    suspend fun setMedia(
        playbackItem: PlaybackItem,
        autoplay: Boolean = true,
        startTime: Long = 0,
        mediaMetadata: VideoAds.AdsMetadata? = null
    )

    // region MediaSession

    val mediaSession: MediaSessionCompat
    fun setMediaSessionCustomActions(actions: List<MediaSessionCustomAction>)

    /**
     * Parameters to customize actions in [android.support.v4.media.session.PlaybackStateCompat].
     *
     * @param action The action identifier for this action.
     * @param name The display name of this action.
     * @param icon The icon resource id for this action.
     * @param callback Callback to do implementation specific work when the action is performed.
     */
    data class MediaSessionCustomAction(
        val action: String,
        val name: String,
        @DrawableRes val icon: Int,
        val extras: Bundle = bundleOf(),
        val callback: () -> Unit = {}
    )
    // endregion

    val view: View

    /**
     * @return is current position set to live edge.
     */
    val isLive: Boolean

    fun seekToLive()

    fun setPlayerConfiguration(playerConfig: JsonElement)

    fun clearMedia()

    val currentUnixTimeMs: Long

    fun getTracks(trackType: Int): List<TrackFormat>
    fun getSelectedTrack(trackType: Int): Int
    fun getTrackCount(trackType: Int): Int
    fun setSelectedTrack(trackType: Int, selectedTrack: Int)

    val maxScaleFactor: Float

    interface ScaleController {
        var scaleType: Int
    }

    data class TrackFormat(
        val index: Int,
        val id: String,
        val trackType: Int,
        val language: String = "",
        val label: String = "",
        val mimeType: String = "",
        val originalFormat: Any? = null,
        val externalSubtitle: Subtitle? = null
    ) {

        /**
         * Computed once when the track is built, in the default locale at that moment, so "fr"
         * gives "French" on an English device and does not follow a later locale change.
         */
        val languageText: String = Locale(language).displayLanguage
        /**
         * Track type codes 1, 2 and 3 map to "audio", "video" and "text"; any other code gives an
         * empty string.
         */
        val type =
            when (trackType) {
                1 -> "audio"
                2 -> "video"
                3 -> "text"
                else -> ""
            }
        /**
         * Uses the label unless it is empty or whitespace only; otherwise it falls back to
         * languageText. It is a var, so callers can replace it after construction.
         */
        var displayText = label.ifBlank { languageText }

        companion object {
            private val INVALID_VALUES =
                setOf(null, "null", "nil", "n/a", "unknown", "und", "undefined", "")
        }
    }
}
