package app.user3

import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.PaginatedApi
import tv.accedo.one.core.model.content.ContentItem

/**
 * Live channels and their schedules. The channel list is kept after [loadChannels].
 */
class EpgRepository(
    private val contentService: PaginatedApi,
    private val responseHandler: NetworkResponseHandler,
    private val pageSize: Int = 20,
) {
    private var channels: List<ContentItem> = emptyList()

    fun getChannels(): List<ContentItem> = channels

    suspend fun loadChannels(): ApiResult<List<ContentItem>> {
        return try {
            val all = mutableListOf<ContentItem>()
            var page = 1
            do {
                val response = contentService.getChannels(page++, pageSize)
                all += response.data
            } while (response.pageInfo.hasMore)
            channels = all
            responseHandler.success(all)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * The programmes of [channelId] between two epoch-millisecond times.
     */
    suspend fun getSchedule(channelId: String, from: Long, until: Long): ApiResult<List<ContentItem>> {
        return try {
            val all = mutableListOf<ContentItem>()
            var page = 1
            do {
                val response = contentService.getChannelSchedule(channelId, page++, pageSize, from.toString(), until.toString())
                all += response.data
            } while (response.pageInfo.hasMore)
            responseHandler.success(all)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * Every loaded channel's schedule (every page of the server's default window), by channel id.
     */
    suspend fun getAllSchedules(): ApiResult<Map<String, List<ContentItem>>> {
        return try {
            val schedules = LinkedHashMap<String, List<ContentItem>>()
            for (channel in channels) {
                // Every page of the window: the first page alone can end before the programme on air.
                val all = mutableListOf<ContentItem>()
                var page = 1
                do {
                    val response = contentService.getChannelSchedule(channel.id, page++, pageSize, "", "")
                    all += response.data
                } while (response.pageInfo.hasMore)
                schedules[channel.id] = all
            }
            responseHandler.success(schedules)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }
}
