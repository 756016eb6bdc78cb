@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs this block with [receiver] directly in the current thread, with the thread context of [completion].
 */
public fun <R, T> (suspend R.() -> T).startCoroutine(receiver: R, completion: Continuation<T>) {
    // Every later resume goes through the continuation returned by the debug probe hook, not the
    // raw completion.
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The context's thread-local elements are installed only for the synchronous part of the
        // start, and the finally restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw completes the coroutine with that failure instead of reaching the
        // caller.
        probeCompletion.resumeWith(Result.failure(e))
        return
    }

    // A suspended block resumes its completion itself later, so resuming it here would complete it
    // twice.
    if (result === COROUTINE_SUSPENDED) return

    @Suppress("UNCHECKED_CAST")
    probeCompletion.resumeWith(Result.success(result as T))
}

/**
 * Runs [block] directly in this scope coroutine and returns its final state,
 * or [COROUTINE_SUSPENDED] if it has not completed yet.
 */
public fun <T, R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A synchronous throw becomes a failed state, so it takes the same completion path as a
        // returned value.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Completion is waiting for child coroutines, so the result arrives later and the caller must
    // treat this as suspended.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

/**
 * Like [runUndispatched], but a timeout of this coroutine itself is not rethrown;
 * the block's own result (or its own failure) is used instead.
 */
public fun <T, R> ScopeCoroutine<T>.runUndispatchedIgnoringOwnTimeout(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    return if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout raised for this very coroutine is absorbed; other cancellations, and
        // timeouts of outer coroutines, propagate.
        if (cause !is TimeoutCancellationException || cause.coroutine !== this) throw cause
        // The block's own failure takes precedence over the timeout; otherwise the value it
        // returned is used as is.
        if (result is CompletedExceptionally) throw result.cause
        result
    } else {
        state.unboxState()
    }
}
