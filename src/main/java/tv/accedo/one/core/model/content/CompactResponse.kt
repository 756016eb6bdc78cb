package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/**
 * The user's favourites or watch history as ids with their progress.
 */
@Serializable
data class CompactResponse(
    val data: List<CompactItem> = emptyList(),
) {
    @Serializable
    data class CompactItem(
        val objectId: String = "",
        val objectType: String = "",
        val watched: PlaybackDescriptor.Watched = PlaybackDescriptor.Watched(),
    )
}
