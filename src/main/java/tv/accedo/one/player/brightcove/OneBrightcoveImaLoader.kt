/*
 * Declares the contract for an ads loader tied to a VideoPlayer. A Factory creates one for a given
 * player. On top of VideoAds it adds pause, resume, clear, VAST tag setup, and registration of
 * extension plugins, and it exposes the current extensions and listeners as read-only sets. The
 * redeclared override members restate the VideoAds API with the same signatures.
 */
package tv.accedo.one.player.brightcove

import android.view.View
import app.plugins.PluginLoader
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.plugins.interfaces.ExtensionPlugin
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

interface OneBrightcoveImaLoader : VideoAds {

    fun interface Factory {
        fun create(videoPlayer: VideoPlayer): OneBrightcoveImaLoader
    }

    fun pause()
    fun resume()
    /**
     * addTagUrl defaults to null, so callers may call this with no argument.
     */
    fun setupVastMap(addTagUrl: String? = null)
    val isPlaying: Boolean
    fun clear()

    val extensions: Set<Any?>

    fun addExtension(extension: ExtensionPlugin)

    fun removeExtension(extension: ExtensionPlugin)

    val listeners: Set<Any?>

    override fun setPlayer(session: PluginLoader.VideoPlayerSession, config: S3Config)

    override fun addListener(listener: VideoAds.AdsListener)

    override fun removeListener(listener: VideoAds.AdsListener)

    override suspend fun setMediaMetadata(playbackItem: PlaybackItem, metadata: VideoAds.AdsMetadata)

    override val name: String

    override val view: View

    override val isAdsBeingPlayed: Boolean

    override val isOverlayShowing: Boolean
}
