/*
 * Turns an exception from a network call into an ApiResult.Failure with a NetworkErrorCodes value,
 * and wraps results in ApiResult.Success. The checks run in a fixed order: connectivity first,
 * then timeouts, then HTTP status. Any other exception becomes NO_CODE. Some 403 replies also have
 * side effects through the repositories: an entitlement reason reloads the user profile and an
 * authentication reason logs out.
 */
package app.api

import timber.log.Timber

import android.app.Application
import app.user3.AuthRepository
import app.user3.UserRepository
import app.util.isNetworkConnected
import java.net.SocketTimeoutException
import javax.inject.Provider
import kotlinx.coroutines.TimeoutCancellationException
import retrofit2.HttpException
import tv.accedo.one.core.network.NetworkErrorCodes

/**
 * The repositories come as Provider and are resolved with get() only inside the 403 branches that
 * need them.
 */
open class NetworkResponseHandler(
    private val application: Application,
    private val userRepository: Provider<UserRepository>,
    private val authRepository: Provider<AuthRepository>,
) {
    suspend fun <T : Any> handleException(exception: Exception): ApiResult<T> {
        Timber.e(exception)
        // Connectivity is checked before the exception type, so even a timeout or HTTP error
        // raised while offline is reported as NO_CONNECTION.
        return if (!application.isNetworkConnected()) {
            ApiResult.Failure(NetworkErrorCodes.NO_CONNECTION, exception)
        } else if (exception is SocketTimeoutException || exception is TimeoutCancellationException) {
            ApiResult.Failure(NetworkErrorCodes.TIMEOUT, exception)
        } else if (exception is HttpException) {
            val code = exception.code()
            // Reading the error body consumes it, so it cannot be read again from this response;
            // here it is used only for the warning log.
            val error = exception.response()?.errorBody()?.string()
            Timber.w("HttpException. code: $code, body: $error")
            // Example: 503 maps to SERVER_ERROR and 404 to NOT_FOUND, while an unlisted status
            // such as 400 or 401 maps to OTHER.
            when (code) {
                in 500..599 -> ApiResult.Failure(NetworkErrorCodes.SERVER_ERROR, exception)
                404 -> ApiResult.Failure(NetworkErrorCodes.NOT_FOUND, exception)
                403 -> {
                    // The reason header picks the 403 case, and OkHttp header lookup ignores
                    // letter case.
                    when (exception.response()?.headers()?.get("X-Forbidden-Reason")) {
                        "entitlement" -> {
                            // The entitlement state may have changed, so the user is reloaded; failures are only logged.
                            try {
                                userRepository.get().getProfile()
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                            ApiResult.Failure(
                                NetworkErrorCodes.ENTITLEMENT_REQUIRED,
                                exception,
                            )
                        }

                        "location" -> ApiResult.Failure(NetworkErrorCodes.GEO_BLOCKED, exception)
                        "device-concurrency" -> ApiResult.Failure(
                            NetworkErrorCodes.DEVICE_CONCURRENCY,
                            exception,
                        )

                        "authentication" -> {
                            // logout(false) is called before the failure is returned, so callers
                            // receive AUTHENTICATION_REQUIRED only after the logout step has run.
                            authRepository.get().logout(false)
                            ApiResult.Failure(
                                NetworkErrorCodes.AUTHENTICATION_REQUIRED,
                                exception,
                            )
                        }

                        else -> {
                            // Without a known reason, x-access-restricted set to "true" still
                            // means GEO_BLOCKED; any other value, or a missing header, gives
                            // OTHER.
                            exception.response()?.headers()
                                ?.get("x-access-restricted")
                                ?.let {
                                    if (it == "true") {
                                        ApiResult.Failure(NetworkErrorCodes.GEO_BLOCKED, exception)
                                    } else {
                                        ApiResult.Failure(NetworkErrorCodes.OTHER, exception)
                                    }
                                } ?: ApiResult.Failure(NetworkErrorCodes.OTHER, exception)
                        }
                    }
                }

                409 -> ApiResult.Failure(NetworkErrorCodes.CONFLICT, exception)
                412 -> ApiResult.Failure(NetworkErrorCodes.PRECONDITION_FAILED, exception)
                else -> ApiResult.Failure(NetworkErrorCodes.OTHER, exception)
            }
        } else {
            // Any exception that is neither a timeout nor an HttpException gets NO_CODE, for
            // example a parsing failure.
            ApiResult.Failure(NetworkErrorCodes.NO_CODE, exception)
        }
    }

    /**
     * The counterpart to handleException, so callers can build both outcomes through the handler.
     */
    fun <T : Any> success(data: T): ApiResult<T> =
        ApiResult.Success(data)
}
