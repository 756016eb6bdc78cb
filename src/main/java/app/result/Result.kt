/*
 * Models loading an authentication component as in progress, succeeded with data, or failed.
 */
package app.result

import app.api.ApiResult
import tv.accedo.one.core.model.components.AuthenticationComponent

sealed class Result {
    data class Success(val data: AuthenticationComponent) : Result()
    data class Failure(val error: ApiResult.Failure<*>) : Result()
    object Loading : Result()
}
