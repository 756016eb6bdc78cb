/*
 * Declares the Retrofit catalog endpoints that return paged lists or single items: search,
 * collections, channels and their schedules, and feeds. It also covers follow-up requests to next
 * links given as full URLs. Page number and size are passed as query parameters. On endpoints with
 * a nullable token, a null token leaves out the Authorization header.
 */
package app.api

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import tv.accedo.one.core.model.content.ItemReponse
import tv.accedo.one.core.model.content.PaginatedResponse

interface PaginatedApi {
    @GET
    suspend fun getNextItem(
        @Url next: String,
    ): ItemReponse

    @GET
    suspend fun getNextPage(
        @Url next: String,
    ): PaginatedResponse

    @GET
    suspend fun getNextPaginated(
        @Header("Authorization") token: String,
        @Url next: String,
    ): PaginatedResponse

    @GET("search")
    suspend fun search(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): PaginatedResponse

    /**
     * When page and pageSize are not passed, page 1 with 20 items is requested.
     */
    @GET("catalog/collection/{itemId}/next")
    suspend fun getCollectionNext(
        @Path("itemId") id: String,
        @Header("Authorization") token: String?,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): PaginatedResponse

    /**
     * Shares its path with getCollectionAuthorized but sends no token and no page or pageSize
     * query.
     */
    @GET("catalog/collection/{collectionId}")
    suspend fun getCollection(
        @Path("collectionId") id: String,
    ): PaginatedResponse

    @GET("catalog/collection/{collectionId}")
    suspend fun getCollectionAuthorized(
        @Path("collectionId") id: String,
        @Header("Authorization") token: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): PaginatedResponse

    @GET("catalog/item/{itemId}")
    suspend fun getItem(
        @Path("itemId") id: String,
    ): ItemReponse

    @GET
    suspend fun getFeedPage(
        @Url feedUrl: String,
        @Header("Authorization") token: String?,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): PaginatedResponse

    @GET("catalog/channels")
    suspend fun getChannels(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): PaginatedResponse

    /**
     * from and until are sent exactly as the caller formats them; no date type is enforced here.
     */
    @GET("catalog/channels/{channelId}/schedule")
    suspend fun getChannelSchedule(
        @Path("channelId") channelId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("from") from: String,
        @Query("until") until: String,
    ): PaginatedResponse
}
