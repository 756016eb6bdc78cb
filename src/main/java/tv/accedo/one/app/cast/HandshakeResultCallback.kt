/*
 * Logs the handshake status and resumes the waiting coroutine with that status when the result
 * arrives.
 */
package tv.accedo.one.app.cast

import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import kotlinx.coroutines.CancellableContinuation
import app.logging.Logger
import kotlin.coroutines.resume

class HandshakeResultCallback<R : Result>(
    private val model: CastViewModel,
    private val cont: CancellableContinuation<Status>,
) : ResultCallback<R> {
    override fun onResult(result: R) {
        // Requires the delivered result to be a Status; any other Result type makes this cast
        // throw.
        val status = result as Status
        Logger.debug("Handshake status code: ${status.statusCode}, status string: ${model.statusToString(status)}, status message: ${status.statusMessage}")
        cont.resume(status)
    }
}
