/*
 * Cleans up playback chapter markers and finds the one covering a position. normalizeChapters
 * keeps skippable markers with nonzero duration, drops repeated start/end pairs, then sorts by
 * start and trims or shifts markers that share or cross boundaries. findChapterAt then returns the
 * first marker whose half-open range holds the position. Each function builds new lists and shares
 * no state.
 */
package app.util

import tv.accedo.one.core.model.content.PlaybackDescriptor

// Drops a marker when an earlier one with the same start also had the same end
internal fun dedupeChapters(chapters: List<PlaybackDescriptor.Markers.ChapterMarker>): List<PlaybackDescriptor.Markers.ChapterMarker> {
    // Only the latest kept marker for each start is compared, so for (0,10), (0,20), (0,10) all
    // three are kept.
    val seen = mutableMapOf<Long, PlaybackDescriptor.Markers.ChapterMarker>()
    val result = mutableListOf<PlaybackDescriptor.Markers.ChapterMarker>()
    for (chapter in chapters) {
        if (!seen.contains(chapter.startMs) || seen[chapter.startMs]?.endMs != chapter.endMs) {
            seen[chapter.startMs] = chapter
            result.add(chapter)
        }
    }
    return result
}

internal fun filterSkippableChapters(
    chapterMarkers: List<PlaybackDescriptor.Markers.ChapterMarker>,
) = chapterMarkers.filter { it.skippable && it.durationMillis != 0L }

/**
 * Normalize chapter markers to remove non-skippable or zero-length entries, deduplicate ranges,
 * and resolve overlaps.
 */
internal fun List<PlaybackDescriptor.Markers.ChapterMarker>.normalizeChapters(): List<PlaybackDescriptor.Markers.ChapterMarker> {
    val filtered = filterSkippableChapters(this)
    // Deduping first matters: two identical (0,10) markers would otherwise form one start group
    // and chain into (0,10) and a zero-length (10,10).
    val deduped = dedupeChapters(filtered)
    return resolveOverlappingChapters(deduped)
}

/**
 * Find the first chapter marker that contains [playbackPosition].
 */
internal fun List<PlaybackDescriptor.Markers.ChapterMarker>.findChapterAt(
    playbackPosition: Int,
    ): PlaybackDescriptor.Markers.ChapterMarker? {
    val position = playbackPosition.toLong()
    // The end is excluded, so with (0,10) and (10,20) position 10 falls in the second.
    return firstOrNull { position in it.startMs until it.endMs }
}

/**
 * Sort chapters by start and resolve overlaps: markers sharing a start are chained so each
 * starts where the previous one ends, and a single marker cuts or shifts the previous one.
 */
internal fun resolveOverlappingChapters(
    chapterMarkers: List<PlaybackDescriptor.Markers.ChapterMarker>,
): List<PlaybackDescriptor.Markers.ChapterMarker> {
    val result = mutableListOf<PlaybackDescriptor.Markers.ChapterMarker>()
    chapterMarkers
        .sortedBy { it.startMs }
        .groupBy { it.startMs }
        .forEach { (_, list) ->
            val sorted = list.sortedBy { it.endMs }
            val sortedIterator = sorted.listIterator()
            // groupBy never yields an empty group, so next() always has an element, and the
            // iterator then gives only the remaining markers.
            val firstMarker = sortedIterator.next()
            when (sorted.size) {
                1 -> {
                    // The new marker starts inside the previous one and ends past it, so the
                    // previous one is cut: (0,30) then (20,50) gives (0,20), (20,50). A marker
                    // wholly inside the previous one matches neither branch and is appended
                    // unchanged.
                    if (result.isNotEmpty() && result.last().endMs > sorted.first().startMs &&
                        result.last().endMs < sorted.first().endMs
                    ) {
                        val copyOfLast = result.last()
                        result.removeAt(result.lastIndex)
                        result.addAll(
                            mutableListOf(
                                copyOfLast.copy(
                                    endMs = sorted.first().startMs,
                                ),
                                sorted.first(),
                            ),
                        )
                    } else if (result.isNotEmpty() && result.last().startMs == sorted.first().startMs) {
                        // Reached after chaining: (0,10), (0,30) become (0,10), (10,30), and a
                        // following single (10,20) yields (10,20), (20,30).
                        val copyOfLast = result.last()
                        result.removeAt(result.lastIndex)
                        result.addAll(
                            mutableListOf(
                                sorted.first(),
                                copyOfLast.copy(
                                    startMs = sorted.first().endMs,
                                )
                            )
                        )
                    } else {
                        result.addAll(
                            mutableListOf(firstMarker),
                        )
                    }
                }

                else -> {
                    // Same-start markers are laid end to end in order of end time: (0,10), (0,25),
                    // (0,40) become (0,10), (10,25), (25,40).
                    val chained = mutableListOf(
                        firstMarker,
                    )
                    sortedIterator.forEach {
                        chained.add(
                            it.copy(
                                startMs = chained.last().endMs,
                            ),
                        )
                    }
                    result.addAll(chained)
                }
            }
        }
    return result
}
