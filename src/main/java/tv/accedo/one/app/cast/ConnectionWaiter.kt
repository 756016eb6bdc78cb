/*
 * Resumes a suspended coroutine with true once the remote media client reports a media session
 * while the session is connected or connecting; a media error resumes it with the error reason
 * instead.
 */
package tv.accedo.one.app.cast

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.CancellableContinuation
import com.google.android.gms.cast.framework.Session
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ConnectionWaiter(
    private val session: Session,
    private val client: RemoteMediaClient,
    private val cont: CancellableContinuation<Boolean>
) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        val isConnected = session.isConnected || session.isConnecting
        if (isConnected && client.hasMediaSession()) {
            // Unregistering before resuming keeps later status updates from resuming the
            // continuation a second time.
            client.unregisterCallback(this)
            cont.resume(true)
        }
    }

    override fun onMediaError(error: MediaError) {
        client.unregisterCallback(this)
        cont.resumeWithException(Throwable(error.reason))
    }
}
