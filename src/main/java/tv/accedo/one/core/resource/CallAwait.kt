/*
 * Bridges an OkHttp asynchronous call into a suspending function.
 */
package tv.accedo.one.core.resource

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Enqueues the call and suspends until its response; cancelling the coroutine cancels the call. */
internal suspend fun Call.await(): Response =
    suspendCancellableCoroutine { continuation ->
        enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // If the coroutine was cancelled before this resume lands, the lambda closes
                    // the response so its body isn't left open.
                    continuation.resume(response) { response.close() }
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Cancelling the call makes OkHttp report onFailure; this check skips that
                    // failure once the coroutine is cancelled.
                    if (!continuation.isCancelled) continuation.resumeWithException(e)
                }
            },
        )
        // Registered after enqueue, so the cancel reaches a call already in flight.
        continuation.invokeOnCancellation { cancel() }
    }
