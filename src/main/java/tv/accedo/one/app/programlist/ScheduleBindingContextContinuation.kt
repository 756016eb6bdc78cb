/*
 * Resolves every program's schedule context in parallel, launching one async call per item;
 * awaitAll returns the results in input order and throws if any call fails.
 */
package tv.accedo.one.app.programlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun CoroutineScope.resolveScheduleBindingContext(
    programs: Iterable<ContentItem>,
    model: ProgramListViewModel,
): List<ContentItem> = programs.map { item -> async { model.resolveScheduleContext(item) } }.awaitAll()
