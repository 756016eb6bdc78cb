/*
 * Reloads media into the player by wrapping the stored descriptor and content item in a new
 * PlaybackItem, then handing it to setMedia with the saved start position.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

internal class DrmExpiredPlayCoroutine(private val player: VideoPlayer, private val descriptor: PlaybackDescriptor, private val item: ContentItem, private val position: Int) {
    public suspend fun run() {
        // A fresh PlaybackItem is built on each run, so separate runs never share one instance.
        val playbackItem: PlaybackItem = PlaybackItem(this.descriptor, this.item, null)
        val localVideoPlayer: VideoPlayer = this.player
        val kotlinBoolean: Boolean = true
        // The position is widened to Long because setMedia takes a Long start position.
        localVideoPlayer.setMedia(playbackItem, kotlinBoolean, this.position.toLong())
    }
}
