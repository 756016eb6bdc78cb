/*
 * Serializable content reference with id, type and watched state, each defaulting when absent from
 * input.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class NoPaginationCompactObject(
    val objectId: String = "",
    val objectType: String = "",
    val watched: PlaybackDescriptor.Watched = PlaybackDescriptor.Watched(),
)
