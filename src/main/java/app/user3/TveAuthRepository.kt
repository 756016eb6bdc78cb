package app.user3

import app.api.ApiResult
import app.api.AuthApi
import app.api.NetworkResponseHandler
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.accedo.one.core.model.tve.TveAuthResponse

/**
 * TV-provider sign-in: a provider starts the web flow, no provider the second-screen flow, and the
 * authorization code polls either until it succeeds.
 */
class TveAuthRepository(
    private val authService: AuthApi,
    private val responseHandler: NetworkResponseHandler,
) {
    suspend fun fetchAuth(providerId: String): ApiResult<TveAuthResponse> =
        call { authService.authenticateTve(buildJsonObject { put("mvpd", providerId) }) }

    suspend fun authenticate(authorizationCode: String?): ApiResult<TveAuthResponse> =
        call {
            authService.authenticateTve(buildJsonObject {
                if (authorizationCode != null) put("authorizationCode", authorizationCode)
            })
        }

    private suspend fun call(request: suspend () -> TveAuthResponse): ApiResult<TveAuthResponse> {
        return try {
            responseHandler.success(request())
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }
}
