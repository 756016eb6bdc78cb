/*
 * Runs bindNowPlayingLogo for each item in its own coroutine and returns results in input order;
 * any failure cancels the rest and is rethrown.
 */
package tv.accedo.one.app.epg

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun EpgViewModel.scheduleBindingParallelMap(
    contentList: List<ContentItem>
) = coroutineScope {
    contentList.map { content ->
        async {
            bindNowPlayingLogo(content)
        }
    }.awaitAll()
}
