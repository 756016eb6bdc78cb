/*
 * Wraps one content item, decoded by ContentItemSerializer; missing data yields an empty
 * ContentItem.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class ItemReponse(
    @Serializable(with = ContentItemSerializer::class)
    val data: ContentItem = ContentItem(),
)
