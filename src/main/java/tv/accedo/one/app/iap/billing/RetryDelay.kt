package tv.accedo.one.app.iap.billing

import kotlinx.coroutines.delay

// Waits a second and then always asks for another attempt.
internal class RetryDelay {
    /**
     * The cause is never inspected, so every error type gets the same wait.
     */
    suspend operator fun invoke(cause: Throwable) = true.also {
        delay(1_000)
    }
}
