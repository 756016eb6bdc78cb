package app.util

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the wrapped continuation at most once, and not after it was cancelled; later calls do
 * nothing.
 */
class ContinuationWrapper<T>(private val continuation: CancellableContinuation<T>) {
    private val resumed = AtomicBoolean(false)

    fun resume(value: T) {
        if (continuation.isActive && resumed.compareAndSet(false, true)) continuation.resume(value)
    }
}
