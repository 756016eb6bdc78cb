/*
 * Re-runs the fragment's play-next setup whenever the list changes, and the list itself, even when
 * null or empty, is never inspected.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.core.model.content.ContentItem

internal class PlayNextListObserver(private val fragment: VideoPlayerFragment) : (List<ContentItem>?) -> Unit {
    public override fun `invoke`(value: List<ContentItem>?) {
        this.onItemsChanged(value)
    }

    private fun onItemsChanged(list: List<ContentItem>?) {
        this.fragment.setupPlayNext()
    }

}
