/*
 * Declares the Retrofit endpoints for account flows. It fetches the login, registration and
 * password-reset forms as AuthenticationComponent, and posts their JSON credentials. It also
 * covers token refresh, logout, a hello handshake, second-screen code login and TV-everywhere
 * provider login. Each method is a suspend call, so a non-2xx reply is thrown as HttpException,
 * which NetworkResponseHandler.handleException can map to an ApiResult.Failure.
 */
package app.api

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import tv.accedo.one.core.model.components.AuthResponse
import tv.accedo.one.core.model.components.AuthenticationComponent
import tv.accedo.one.core.model.secondscreenlogin.SecondScreenConfig
import tv.accedo.one.core.model.secondscreenlogin.SecondScreenStatusResponse
import tv.accedo.one.core.model.tve.MvpdsResponse
import tv.accedo.one.core.model.tve.TveAuthResponse

interface AuthApi {
    @GET("auth/forgotpassword")
    suspend fun forgotPassword(): AuthenticationComponent

    @GET("auth/login")
    suspend fun login(): AuthenticationComponent

    @GET("auth/register")
    suspend fun getRegister(): AuthenticationComponent

    /**
     * The code is URL-encoded into the path. The token is sent unchanged as the whole
     * Authorization header value, so any scheme prefix must already be part of the string.
     */
    @GET("auth/code/{code}")
    suspend fun getSecondScreenCode(
        @Header("Authorization") token: String,
        @Path("code") code: String,
    ): SecondScreenStatusResponse

    @GET
    suspend fun fetchSecondScreenStatus(
        @Url url: String,
    ): SecondScreenStatusResponse

    @POST("auth/forgotpassword")
    suspend fun postForgotPassword(
        @Body registrationCredentials: JsonObject,
    ): AuthenticationComponent

    @POST("auth/login")
    suspend fun postLogin(
        @Body loginCredentialsJson: JsonObject,
    ): AuthenticationComponent

    @POST("auth/register")
    suspend fun register(
        @Body registrationCredentials: JsonObject,
    ): AuthenticationComponent

    /**
     * Returns Unit, so only the HTTP status matters; a failure status is thrown as HttpException.
     */
    @POST("auth/logout")
    suspend fun logout(
        @Header("Authorization") token: String,
    )

    @POST("auth/refresh")
    suspend fun refreshAuth(
        @Body refreshToken: JsonObject,
    ): AuthenticationComponent

    @POST("hello")
    suspend fun sendHello(
        @Body body: JsonObject,
    ): AuthResponse

    /**
     * Combines the Authorization header with a JSON body, unlike the other posts here, which send
     * only one or the other.
     */
    @POST("auth/code")
    suspend fun createSecondScreenCode(
        @Header("Authorization") token: String,
        @Body loginCredentialsJson: JsonObject,
    ): SecondScreenConfig

    @GET("auth/tve/mvpds")
    suspend fun getMvpds(): MvpdsResponse

    @POST("auth/tve/authenticate")
    suspend fun authenticateTve(@Body body: JsonObject): TveAuthResponse
}
