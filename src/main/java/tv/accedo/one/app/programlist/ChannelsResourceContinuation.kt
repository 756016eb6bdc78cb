/*
 * Fetches the channel list from the view model's repository and returns the ApiResult as is, so
 * callers can check for success first.
 */
package tv.accedo.one.app.programlist

import app.api.ApiResult
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun fetchChannelsResource(
    model: ProgramListViewModel,
): ApiResult<List<ContentItem>> = model.repository.getChannels()
