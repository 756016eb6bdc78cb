/*
 * Wraps a cancellable continuation so that at most one resume reaches it through resumeWith or
 * resume with an onCancellation handler, and a second call of either is silently dropped. All
 * other members forward straight to the delegate, including the try-resume and completeResume
 * paths, and they neither read nor set the shared resumed flag.
 */
package app.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * Wraps a cancellable continuation and forwards every call to it, except that
 * [resumeWith] and [resume] reach the delegate only the first time either is called.
 *
 * @property delegate the delegate
 */
@OptIn(ExperimentalCoroutinesApi::class, InternalCoroutinesApi::class)
open class DelegatingContinuation<T>(private val delegate: CancellableContinuation<T>) :
    CancellableContinuation<T> by delegate {
    override fun resumeWith(result: Result<T>) {
        // The flag is set before delegating, so any resume that arrives after this one is ignored
        // rather than passed on.
        if (!resumed) {
            resumed = true
            delegate.resumeWith(result)
        }
    }

    override val context: CoroutineContext
        get() = delegate.context

    override val isActive: Boolean
        get() = delegate.isActive

    override val isCancelled: Boolean
        get() = delegate.isCancelled

    override fun CoroutineDispatcher.resumeUndispatched(value: T) {
        with(delegate) { this@resumeUndispatched.resumeUndispatched(value) }
    }

    override fun completeResume(token: Any) {
        delegate.completeResume(token)
    }

    override fun invokeOnCancellation(handler: (cause: Throwable?) -> Unit) {
        delegate.invokeOnCancellation(handler)
    }

    override fun tryResumeWithException(exception: Throwable): Any? {
        return delegate.tryResumeWithException(exception)
    }

    override fun resume(value: T, onCancellation: ((cause: Throwable) -> Unit)?) {
        if (!resumed) {
            resumed = true
            delegate.resume(value, onCancellation)
        }
    }

    /**
     * This bypasses the resumed flag, so a token from here does not stop a later resumeWith from
     * reaching the delegate.
     */
    override fun tryResume(value: T, idempotent: Any?, onCancellation: ((cause: Throwable) -> Unit)?): Any? {
        return delegate.tryResume(value, idempotent, onCancellation)
    }

    private var resumed = false
}
