/*
 * Routes an up-next selection to the fragment's playNextItem under the source label "upNext",
 * passing item and skipSource unchanged.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.core.model.content.ContentItem

internal class UpNextPlayNextAction(private val fragment: VideoPlayerFragment) : (ContentItem, Boolean) -> Unit {
    public override fun `invoke`(item: ContentItem, skipSource: Boolean) {
        this.onUpNextItem(item, skipSource)
    }

    private fun onUpNextItem(item: ContentItem, skipSource: Boolean) {
        this.fragment.playNextItem("upNext", item, skipSource)
    }

}
