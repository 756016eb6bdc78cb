/*
 * Unwraps a successful result's list for resolveSchedule; any other result throws on the cast.
 */
package tv.accedo.one.app.epg

import app.api.ApiResult
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun EpgViewModel.scheduleResolver(
    channelResult: ApiResult<List<ContentItem>>
) = resolveSchedule((channelResult as ApiResult.Success).data)
