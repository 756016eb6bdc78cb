/*
 * Hands the insertion-ordered schedule map to resolveAllSchedules and returns its result.
 */
package tv.accedo.one.app.epg

import tv.accedo.one.core.model.content.ContentItem

internal suspend fun EpgViewModel.scheduleMappingLoader(
    schedule: LinkedHashMap<ContentItem, List<ContentItem>>
) = resolveAllSchedules(schedule)
