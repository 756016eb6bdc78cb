package app.user3

import app.api.ApiResult
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackItem

/**
 * The playback of item [id]. For a collection the item played is the episode [params] name, or
 * else the collection's first item.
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
    val played: ContentItem? = if (item.type.equals(ContentItem.TYPE_COLLECTION, ignoreCase = true)) {
        val found = params?.let { contentRepository.findContentInCollection(id, it) }
        when {
            found is ApiResult.Success -> found.data
            else -> when (val collection = contentRepository.getCollection(id)) {
                is ApiResult.Failure -> return ApiResult.Failure(collection.errorCode, collection.reason, item)
                is ApiResult.Success -> collection.data.firstOrNull() ?: return ApiResult.Failure(subject = item)
            }
        }
    } else {
        null
    }
    val playback = (played ?: item).videoPlayback ?: return ApiResult.Failure(subject = item)
    return when (val descriptor = playbackRepository.fetchPlaybackDescriptor(playback)) {
        is ApiResult.Failure -> ApiResult.Failure(descriptor.errorCode, descriptor.reason, item)
        is ApiResult.Success -> ApiResult.Success(PlaybackItem(descriptor.data, item, played))
    }
}
