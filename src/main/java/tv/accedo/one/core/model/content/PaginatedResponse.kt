/*
 * Models one decoded page of content items with their parent collection, metadata and paging info.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits any key still decodes.
 */
@Serializable
data class PaginatedResponse(
    @SerialName("_meta") val meta: Meta = Meta(),
    val collection: ContentItem = ContentItem(),
    val data: List<ContentItem> = listOf(),
    val pageInfo: PageInfo = PageInfo()
)
