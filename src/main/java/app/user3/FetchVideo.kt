package app.user3

import app.api.ApiResult
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackItem

/**
 * The playback of item [id]. For a collection the item played is the episode [params] name, or
 * else the collection's first playable item.
 */
suspend fun fetchVideo(
    contentRepository: ContentRepository,
    playbackRepository: PlaybackRepository,
    id: String,
    type: String,
    params: ItemSearchParams?,
): ApiResult<PlaybackItem> {
    val item = when (val result = contentRepository.getItem(id, type)) {
        is ApiResult.Failure -> return ApiResult.Failure(result.errorCode, result.reason, result.subject)
        is ApiResult.Success -> result.data ?: return ApiResult.Failure()
    }
    var played: ContentItem? = null
    if (item.type.equals(ContentItem.TYPE_COLLECTION, ignoreCase = true)) {
        var next: ContentItem = (params?.let { contentRepository.findContentInCollection(id, it) } as? ApiResult.Success<ContentItem>)?.data ?: item
        // A collection (a show, a season) plays its first item, down to one that is not a collection.
        while (next.type.equals(ContentItem.TYPE_COLLECTION, ignoreCase = true)) {
            next = when (val collection = contentRepository.getCollection(next.id)) {
                is ApiResult.Failure -> return ApiResult.Failure(collection.errorCode, collection.reason, item)
                is ApiResult.Success -> collection.data.firstOrNull() ?: return ApiResult.Failure(subject = item)
            }
        }
        played = next
    }
    val playback = (played ?: item).videoPlayback ?: return ApiResult.Failure(subject = item)
    return when (val descriptor = playbackRepository.fetchPlaybackDescriptor(playback)) {
        is ApiResult.Failure -> ApiResult.Failure(descriptor.errorCode, descriptor.reason, item)
        is ApiResult.Success -> ApiResult.Success(PlaybackItem(descriptor.data, item, played))
    }
}
