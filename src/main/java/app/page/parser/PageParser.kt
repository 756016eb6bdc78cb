/*
 * Turns raw page text into a PageResponse and exposes the Json used for other types.
 */
package app.page.parser

import kotlinx.serialization.json.Json
import tv.accedo.one.core.model.components.complex.PageResponse

interface PageParser {
    val json: Json
    fun parsePageResponse(input: String): PageResponse
}
