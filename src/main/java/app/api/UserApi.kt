/*
 * Declares the authenticated user endpoints for favorites, watch history and profile, as a
 * Retrofit interface whose instances come from ServiceFactory. Every call takes the Authorization
 * header value exactly as passed, and paths are relative to the resolved base URL.
 */
package app.api

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import tv.accedo.one.core.model.ProfileComponent
import tv.accedo.one.core.model.content.CompactResponse

interface UserApi {
    @GET("user/favorites/all")
    suspend fun getFavoritesAll(
        @Header("Authorization") token: String,
    ): CompactResponse

    @GET("user/watch-history/all")
    suspend fun getWatchHistoryAll(
        @Header("Authorization") token: String,
    ): CompactResponse

    /**
     * Methods with no declared return type complete with Unit, and the response body is ignored.
     */
    @POST("user/favorites")
    suspend fun addFavorites(
        @Header("Authorization") token: String,
        @Body body: JsonObject
    )

    @HTTP(method = "DELETE", path = "user/favorites", hasBody = true)
    suspend fun removeFavorites(
        @Header("Authorization") token: String,
        @Body body: JsonObject
    )

    @GET("user/profile")
    suspend fun getProfile(
        @Header("Authorization") token: String,
    ): ProfileComponent

    @GET("user/profile/preferences")
    suspend fun getProfilePreferences(
        @Header("Authorization") token: String,
    ): JsonObject

    /**
     * hasBody defaults to false, so this DELETE sends no body.
     */
    @HTTP(method = "DELETE", path = "user/profile")
    suspend fun deleteProfile(
        @Header("Authorization") token: String,
    )

    /**
     * Only the given JSON object is sent, as a partial update of the preferences.
     */
    @PATCH("user/profile/preferences")
    suspend fun updateProfilePreferences(
        @Header("Authorization") token: String,
        @Body body: JsonObject
    )
}
