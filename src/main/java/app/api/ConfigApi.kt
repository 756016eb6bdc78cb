/*
 * Declares the Retrofit endpoints for app configuration: the menu and config for a form factor,
 * the available locales, translations for one locale, and a bootstrap document fetched from a full
 * URL.
 */
package app.api

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import tv.accedo.one.core.model.config.Bootstrap
import tv.accedo.one.core.model.config.OneConfigResponse
import tv.accedo.one.core.model.config.OneLocales
import tv.accedo.one.core.model.config.OneMenu
import tv.accedo.one.core.model.config.OneTranslations

interface ConfigApi {
    @GET("menu")
    suspend fun getMenu(
        @Query("form-factor") formFactors: String,
    ): OneMenu

    @GET("config")
    suspend fun getConfig(
        @Query("form-factor") formFactors: String,
    ): OneConfigResponse

    @GET("i18n/locales")
    suspend fun getLocales(): OneLocales

    @GET("i18n/translations/{locale}")
    suspend fun getTranslations(
        @Path("locale") locale: String,
    ): OneTranslations

    @GET
    suspend fun getBootstrap(
        @Url bootstrapUrl: String,
        @Header("X-One-Device-Info") deviceInfo: JsonObject,
        @Header("X-One-Network-Info") networkInfo: JsonObject,
    ): Bootstrap
}
