package app.user3

import account.ValidationException
import app.api.ApiResult
import app.api.AuthApi
import app.api.NetworkResponseHandler
import app.logging.Logger
import app.user2.UserDataStore
import javax.inject.Provider
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import tv.accedo.one.core.network.NetworkErrorCodes
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.accedo.one.core.model.components.AuthenticationComponent
import tv.accedo.one.core.model.secondscreenlogin.SecondScreenConfig
import tv.accedo.one.core.model.secondscreenlogin.SecondScreenStatusResponse

/**
 * Session tokens: an anonymous session from "hello", a user session from login, registration or a
 * second screen, refreshed through "auth/refresh" once it has expired.
 */
class AuthRepository(
    private val authService: AuthApi,
    private val userDataStore: UserDataStore,
    private val userRepository: Provider<UserRepository>,
    private val responseHandler: NetworkResponseHandler,
    private val networkTimeProvider: Provider<Long?>,
) {
    /**
     * The current token; a session that has none starts an anonymous one, and an expired one is
     * refreshed first (or replaced by an anonymous one when it has no refresh token).
     */
    suspend fun getAccessToken(): String {
        val session = userDataStore.getUserData()
        val now = networkTimeProvider.get() ?: System.currentTimeMillis()
        if (session.authToken.isNotEmpty() && !session.isExpired(now)) {
            return session.authToken
        }
        if (session.authToken.isNotEmpty() && session.refreshToken.isNotEmpty()) {
            Logger.i("Access token expired, refreshing it.")
            val auth = authService.refreshAuth(buildJsonObject { put("refreshToken", session.refreshToken) })
                .metadata.authResponse
            if (auth != null) {
                if (userDataStore.isLoggedIn()) userDataStore.setUser(auth) else userDataStore.setAnonymousUser(auth)
                return auth.token
            }
        }
        val anonymous = authService.sendHello(JsonObject(emptyMap()))
        userDataStore.setAnonymousUser(anonymous)
        return anonymous.token
    }

    suspend fun login(loginValues: Map<String, JsonPrimitive>): ApiResult<AuthenticationComponent> =
        authenticate { authService.postLogin(JsonObject(loginValues)) }

    suspend fun register(registerValues: Map<String, JsonPrimitive>): ApiResult<AuthenticationComponent> =
        authenticate { authService.register(JsonObject(registerValues)) }

    private suspend fun authenticate(call: suspend () -> AuthenticationComponent): ApiResult<AuthenticationComponent> {
        return try {
            val component = call()
            // A form answer with messages refuses the request: the messages go to the form.
            if (component.metadata.type == "input" &&
                (component.metadata.message.isNotEmpty() || component.metadata.error.validation.isNotEmpty())
            ) {
                return ApiResult.Failure(NetworkErrorCodes.OTHER, ValidationException(component.metadata))
            }
            // Only a "success" answer carries the session; "input" and "notification" are shown.
            component.metadata.authResponse
                ?.takeIf { component.metadata.type == "success" }
                ?.let { userDataStore.setUser(it) }
            responseHandler.success(component)
        } catch (e: HttpException) {
            // A refusal with a form answer carries its messages to the form.
            val body = e.response()?.errorBody()?.string()
            val metadata = body?.let { runCatching { json.decodeFromString<AuthenticationComponent>(it).metadata }.getOrNull() }
            if (metadata != null && (metadata.message.isNotEmpty() || metadata.error.validation.isNotEmpty())) {
                ApiResult.Failure(NetworkErrorCodes.OTHER, ValidationException(metadata, e))
            } else {
                responseHandler.handleException(e)
            }
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reloads the profile; with [syncContents] also favourites and watch history.
     */
    suspend fun refreshUser(syncContents: Boolean = false): ApiResult<Any> {
        val profile = userRepository.get().getProfile()
        if (profile is ApiResult.Failure) return ApiResult.Failure(profile.errorCode, profile.reason)
        return if (syncContents) syncUserContents() else responseHandler.success<Any>(true)
    }

    suspend fun syncUserContents(): ApiResult<Any> {
        val repository = userRepository.get()
        for (result in listOf(repository.getProfile(), repository.refreshFavorites(), repository.refreshPlaybackProgress())) {
            if (result is ApiResult.Failure) return ApiResult.Failure(result.errorCode, result.reason)
        }
        return responseHandler.success<Any>(true)
    }

    suspend fun fetchSecondScreenConfig(): ApiResult<SecondScreenConfig> {
        return try {
            responseHandler.success(
                authService.createSecondScreenCode("Bearer ${getAccessToken()}", JsonObject(emptyMap()))
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * Polls the code's status (its status URL when given); a completed flow stores the session.
     */
    suspend fun getSecondScreenStatus(
        validation: SecondScreenConfig.Validation,
        code: String,
    ): ApiResult<SecondScreenStatusResponse> {
        return try {
            val status = if (validation.statusUrl.isNotBlank()) {
                authService.fetchSecondScreenStatus(validation.statusUrl)
            } else {
                authService.getSecondScreenCode("Bearer ${getAccessToken()}", code)
            }
            if (status.status == SecondScreenStatusResponse.SecondScreenAuthStatus.FLOW_COMPLETED) {
                status.result?.authDetails?.let { userDataStore.setUser(it) }
            }
            responseHandler.success(status)
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * Ends the session; with [notifyServer] the server is told first (its failure is only logged).
     */
    suspend fun logout(notifyServer: Boolean = true) {
        val token = userDataStore.getUserData().authToken
        if (notifyServer && token.isNotEmpty()) {
            try {
                authService.logout("Bearer $token")
            } catch (e: Exception) {
                Logger.e(e, "Logout call failed.")
            }
        }
        userDataStore.clear()
    }
}
