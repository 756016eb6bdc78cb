/*
 * Unwraps the channel list and resolves it; any non-Success result throws on the cast.
 */
package tv.accedo.one.app.epg

import app.api.ApiResult
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun EpgViewModel.channelListResolver(
    channelResult: ApiResult<List<ContentItem>>
) = resolveChannels((channelResult as ApiResult.Success).data)
