package app.user3

import app.api.ApiResult
import app.api.AuthApi
import app.api.NetworkResponseHandler
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.user2.UserDataStore
import tv.accedo.one.core.model.tve.MetaSuccess
import tv.accedo.one.core.model.tve.MvpdsResponse
import tv.accedo.one.core.model.tve.TveAuthResponse

/**
 * TV-provider sign-in: a provider starts the web flow, no provider the second-screen flow, and the
 * authorization code polls either until it succeeds.
 */
class TveAuthRepository(
    private val authService: AuthApi,
    private val responseHandler: NetworkResponseHandler,
    private val userDataStore: UserDataStore,
) {
    suspend fun fetchAuth(providerId: String? = null): ApiResult<TveAuthResponse> =
        call { authService.authenticateTve(buildJsonObject { if (providerId != null) put("mvpd", providerId) }) }

    /** Completes the web flow: the provider's code, once its portal signed it in. */
    suspend fun authorizeResource(providerId: String, authorizationCode: String): ApiResult<TveAuthResponse> =
        call {
            authService.authenticateTve(buildJsonObject {
                put("mvpd", providerId)
                put("authorizationCode", authorizationCode)
            })
        }

    suspend fun fetchMvpds(): ApiResult<MvpdsResponse> =
        try {
            responseHandler.success(authService.getMvpds())
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }

    suspend fun authenticate(authorizationCode: String?): ApiResult<TveAuthResponse> =
        call {
            authService.authenticateTve(buildJsonObject {
                if (authorizationCode != null) put("authorizationCode", authorizationCode)
            })
        }

    private suspend fun call(request: suspend () -> TveAuthResponse): ApiResult<TveAuthResponse> {
        return try {
            val response = request()
            // A provider sign-in that succeeded carries the user's session.
            (response._meta as? MetaSuccess)?.auth?.let { userDataStore.setUser(it) }
            responseHandler.success(response)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }
}
