package tv.accedo.one.core.model.content

/**
 * PlaybackItem model
 *
 * @property playbackDescriptor Represents the playback descriptor for an item.
 * Its playback info, markers, watched state, refs and events are exposed on this item.
 * @property contentItem The ContentItem this playback belongs to
 * @property contentItemPlayed The content item played in place of contentItem. Note that this will be
 * <code>null</code> if not applicable.
 */
data class PlaybackItem(
    val playbackDescriptor: PlaybackDescriptor,
    val contentItem: ContentItem,
    val contentItemPlayed: ContentItem?,
) {
    /**
     * These shortcuts are read from playbackDescriptor once, when the item is constructed.
     */
    val playbackInfo: PlaybackDescriptor.PlaybackInfo = playbackDescriptor.playbackInfo

    val markers: PlaybackDescriptor.Markers = playbackDescriptor.markers

    val watched: PlaybackDescriptor.Watched = playbackDescriptor.watched

    val refs: PlaybackDescriptor.Refs = playbackDescriptor.refs

    val events: Events = playbackDescriptor.events

    companion object {
        /**
         * Never returns null: falls back to contentItem when no other item was played in its
         * place.
         */
        fun PlaybackItem.getContentItemPlayed(): ContentItem {
            return this.contentItemPlayed ?: this.contentItem
        }
    }
}
