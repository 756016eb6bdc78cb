/*
 * Reads catalog content through the paginated service and turns each answer into an ApiResult. The
 * private call helper runs a request, turns null data into a failure, and passes any exception to
 * the response handler. Requests that need a user send a bearer token from
 * AuthRepository.getAccessToken, which may first refresh the session or start an anonymous one.
 */
package app.user3

import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.PaginatedApi
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PaginatedResponse

/**
 * Catalog items, collections, feeds and search.
 */
class ContentRepository(
    private val contentService: PaginatedApi,
    private val authRepository: AuthRepository,
    private val responseHandler: NetworkResponseHandler,
    private val pageSize: Int = 20,
) {
    /**
     * A "collection" type reads the collection itself, anything else the item.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getItem(id: String, type: String): ApiResult<ContentItem?> = call {
        // The cast below only widens the type: a null from either branch already became a Failure
        // in call, so a success never holds null.
        if (type.equals(ContentItem.TYPE_COLLECTION, ignoreCase = true)) {
            contentService.getCollection(id).collection
        } else {
            contentService.getItem(id).data
        }
    } as ApiResult<ContentItem?>

    suspend fun fetchTvShow(id: String): ApiResult<ContentItem> = call { contentService.getItem(id).data }

    suspend fun getCollection(id: String): ApiResult<List<ContentItem>> = call { contentService.getCollection(id).data }

    suspend fun fetchUpNext(refs: String): ApiResult<PaginatedResponse> = call {
        contentService.getNextPaginated("Bearer ${authRepository.getAccessToken()}", refs)
    }

    /**
     * The whole feed: every page, joined into the first page's response.
     */
    suspend fun fetchFeed(url: String): ApiResult<PaginatedResponse> = call {
        val token = "Bearer ${authRepository.getAccessToken()}"
        // The token is fetched once and reused for every page; pages start at 1.
        var response = contentService.getFeedPage(url, token, 1, pageSize)
        val items = response.data.toMutableList()
        while (response.pageInfo.hasMore) {
            // Each next page number comes from the last answer. With pages of 20, 20 and 5 items,
            // the loop makes two more requests and gathers 45 items.
            response = contentService.getFeedPage(url, token, response.pageInfo.page + 1, pageSize)
            items += response.data
        }
        // The copy keeps the last fetched page's pageInfo, with data replaced by all the gathered
        // items.
        response.copy(data = items)
    }

    /**
     * This pageSize parameter shadows the constructor's default of 20.
     */
    suspend fun fetchPage(url: String, page: Int, pageSize: Int): ApiResult<PaginatedResponse> = call {
        contentService.getFeedPage(url, "Bearer ${authRepository.getAccessToken()}", page, pageSize)
    }

    suspend fun search(query: String): ApiResult<PaginatedResponse> = call { contentService.search(query, 1, pageSize) }

    /**
     * The episode (or, with no episode asked, the season) of the TV show [id] that [params] name.
     * Fails with [SeasonAndEpisodeNotFound] when the season is missing, [EpisodeNotFound] when only
     * the episode is.
     */
    suspend fun findContentInCollection(id: String, params: ItemSearchParams): ApiResult<ContentItem> {
        return try {
            // The first item whose seasonNumber matches is used. These failures are returned, not
            // thrown, so the catch below never sees them.
            val season = contentService.getCollection(id).data.firstOrNull { it.seasonNumber == params.season }
                ?: return ApiResult.Failure(reason = SeasonAndEpisodeNotFound(id, params))
            // Example: season 2 with episode 0 returns the season 2 item found above; season 2
            // with episode 5 makes a second request for that season's id.
            if (params.episode <= 0) return responseHandler.success(season)
            val episode = contentService.getCollection(season.id).data.firstOrNull { it.episodeNumber == params.episode }
                ?: return ApiResult.Failure(reason = EpisodeNotFound(id, params))
            responseHandler.success(episode)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    private suspend fun <T : Any> call(request: suspend () -> T?): ApiResult<T> {
        return try {
            // Failure() is built with its default code and reason here.
            val data = request() ?: return ApiResult.Failure()
            responseHandler.success(data)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }
}

class EpisodeNotFound(id: String, params: ItemSearchParams) :
    Exception("Episode ${params.episode} of season ${params.season} not found in $id")

class SeasonAndEpisodeNotFound(id: String, params: ItemSearchParams) :
    Exception("Season ${params.season} not found in $id")
