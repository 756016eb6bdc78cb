/*
 * Unwraps a channel ApiResult and resolves the contexts of its channels; callers must pass a
 * Success, since any other result makes the cast throw.
 */
package tv.accedo.one.app.programlist

import app.api.ApiResult
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun resolveChannels(
    model: ProgramListViewModel,
    apiResult: ApiResult<List<ContentItem>>,
): List<ContentItem> =
    model.resolveChannelContexts((apiResult as ApiResult.Success).data)
