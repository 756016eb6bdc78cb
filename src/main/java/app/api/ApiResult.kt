/*
 * A call outcome: Success carries data, Failure an error code plus optional cause and subject.
 */
package app.api

import tv.accedo.one.core.network.NetworkErrorCodes

sealed class ApiResult<T> {
    class Failure<T>(
        val errorCode: NetworkErrorCodes = NetworkErrorCodes.NO_CODE,
        val reason: Throwable? = null,
        val subject: Any? = null,
    ) : ApiResult<T>()
    class Success<T>(val data: T) : ApiResult<T>()
}
