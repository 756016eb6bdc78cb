package tv.accedo.one.app.cast

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.CancellableContinuation
import p3.e_2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ConnectionWaiter(
    private val session: e_2,
    private val client: RemoteMediaClient,
    private val cont: CancellableContinuation<Boolean>
) : RemoteMediaClient.Callback() {
    override fun g() {
        val isConnected = session.c() || session.d()
        if (isConnected && client.o()) {
            client.M(this)
            cont.resume(true)
        }
    }

    override fun onMediaError(error: MediaError) {
        client.M(this)
        cont.resumeWithException(Throwable(error.O()))
    }
}
