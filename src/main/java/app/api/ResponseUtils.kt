/*
 * Helpers for reading ApiResult: getDataOrNull drops failure details, getOrThrow rethrows them as
 * NetworkException, and getContentItem recovers a ContentItem subject.
 */
package app.api

import tv.accedo.one.core.model.content.ContentItem

fun ApiResult.Failure<*>.getContentItem(): ContentItem? = subject as? ContentItem

fun <T : Any> ApiResult<T>.getDataOrNull(): T? {
    return when (this) {
        is ApiResult.Failure -> null
        is ApiResult.Success -> data
    }
}

fun <T : Any> ApiResult<T>.getOrThrow(): T {
    return when (this) {
        is ApiResult.Failure -> throw NetworkException(errorCode, reason)
        is ApiResult.Success -> data
    }
}
