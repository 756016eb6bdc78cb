/*
 * Adapts a two-argument callback to the fragment's playNextItem, tagging each request with the
 * fixed source label "bingeWatching" and passing item and skipSource through unchanged.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.core.model.content.ContentItem

internal class BingeWatchingPlayNextAction(private val fragment: VideoPlayerFragment) : (ContentItem, Boolean) -> Unit {
    public override fun `invoke`(item: ContentItem, skipSource: Boolean) {
        this.onBingeWatchingItem(item, skipSource)
    }

    private fun onBingeWatchingItem(item: ContentItem, skipSource: Boolean) {
        this.fragment.playNextItem("bingeWatching", item, skipSource)
    }

}
