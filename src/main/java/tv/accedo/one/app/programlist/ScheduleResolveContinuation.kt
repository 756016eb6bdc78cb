/*
 * Unwraps a schedule ApiResult and resolves the contexts of its programs; callers must pass a
 * Success, since any other result makes the cast throw.
 */
package tv.accedo.one.app.programlist

import app.api.ApiResult
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun resolveSchedule(
    model: ProgramListViewModel,
    apiResult: ApiResult<List<ContentItem>>,
): List<ContentItem> = model.resolveScheduleContexts((apiResult as ApiResult.Success).data)
