/*
 * Serializable paging metadata; absent fields default to first page, size 20.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class PageInfo(
    val hasMore: Boolean = false,
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0,
)
