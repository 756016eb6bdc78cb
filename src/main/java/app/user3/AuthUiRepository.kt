/*
 * Fetches the login form and the registration form from the auth service. Each answer, or the
 * exception its call throws, is wrapped into an ApiResult by the shared response handler.
 */
package app.user3

import app.api.ApiResult
import app.api.AuthApi
import app.api.NetworkResponseHandler
import tv.accedo.one.core.model.components.AuthenticationComponent

/**
 * The forms of the authentication screens, as served.
 */
class AuthUiRepository(
    private val authService: AuthApi,
    private val responseHandler: NetworkResponseHandler,
) {
    suspend fun loadAuthUi(): ApiResult<AuthenticationComponent> = load { authService.login() }

    suspend fun fetchAuthenticationComponent(): ApiResult<AuthenticationComponent> = load { authService.getRegister() }

    /**
     * Any exception from the call, whether network or parsing, becomes the handler's failure
     * result instead of propagating.
     */
    private suspend fun load(call: suspend () -> AuthenticationComponent): ApiResult<AuthenticationComponent> {
        return try {
            responseHandler.success(call())
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }
}
