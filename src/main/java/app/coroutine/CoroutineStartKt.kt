@file:OptIn(InternalCoroutinesApi::class)

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Starts this block with [receiver] as a cancellable coroutine. If starting fails,
 * [completion] is resumed with the failure and the exception is rethrown.
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created unintercepted and then wrapped, so its first step runs through
        // the context's dispatcher and is skipped if the job is already cancelled.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithFailureAndRethrow(completion, e)
    }
}

/**
 * Resumes this continuation cancellably; a failure while doing so is reported to [fatalCompletion] and rethrown.
 */
fun Continuation<Unit>.startCoroutineCancellable(
    fatalCompletion: Continuation<*>
) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithFailureAndRethrow(fatalCompletion, e)
    }
}

/**
 * Completion is resumed before the rethrow, so both whoever waits on it and the caller see the
 * same failure.
 */
fun resumeWithFailureAndRethrow(completion: Continuation<*>, e: Throwable) {
    completion.resumeWith(Result.failure(e))
    throw e
}
