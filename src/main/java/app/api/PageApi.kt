/*
 * Fetches one page layout by id for a given form factor, with the id URL-encoded into the path.
 */
package app.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import tv.accedo.one.core.model.components.complex.PageResponse

interface PageApi {
    @GET("page/{pageId}")
    suspend fun getPage(
        @Path("pageId") pageId: String,
        @Query("form-factor") formFactor: String,
    ): PageResponse
}
