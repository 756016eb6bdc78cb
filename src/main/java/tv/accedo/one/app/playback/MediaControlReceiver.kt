/*
 * Turns broadcast intents for play, pause, rewind and fast-forward into transport-control calls on
 * the player's media session. The companion builds the filter for these four actions and the
 * package-scoped PendingIntents that fire them. Registration follows the player view: the attach
 * listener registers the receiver with the view's context on attach and unregisters it on detach,
 * so these broadcasts reach the player only while its view is in a window.
 */
package tv.accedo.one.app.playback

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import app.logging.Logger
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import app.util.registerReceiverExported
import app.util.unregisterReceiverSafely

class MediaControlReceiver(val videoPlayer: VideoPlayer) : BroadcastReceiver() {

    companion object {
        private const val ACTION_PLAY = "com.example.player.ACTION_PLAY"
        private const val ACTION_PAUSE = "com.example.player.ACTION_PAUSE"
        private const val ACTION_REWIND = "com.example.player.ACTION_REWIND"
        private const val ACTION_FAST_FORWARD = "com.example.player.ACTION_FAST_FORWARD"

        /**
         * Both seek steps are ten seconds, so with currentPosition at 25,000 ms a rewind seeks to
         * 15,000 and a fast-forward to 35,000.
         */
        private const val REWIND_SEEK_INCREMENT_MILLIS = 10000L
        private const val FORWARD_SEEK_INCREMENT_MILLIS = 10000L

        val intentFilter: IntentFilter =
            IntentFilter().apply {
                addAction(ACTION_PLAY)
                addAction(ACTION_PAUSE)
                addAction(ACTION_REWIND)
                addAction(ACTION_FAST_FORWARD)
            }

        /**
         * FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code and
         * intent before creating a new one; FLAG_IMMUTABLE is added only from API 23, where it
         * exists.
         */
        internal fun Context.createPendingIntent(requestCode: Int, action: String): PendingIntent {
            val flags =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_IMMUTABLE
                } else 0) or PendingIntent.FLAG_CANCEL_CURRENT

            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            return PendingIntent.getBroadcast(
                this,
                requestCode,
                Intent(action).setPackage(packageName),
                flags,
            )
        }
    }

    private val attachListener =
        object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                videoPlayer.view.context.registerReceiverExported(
                    this@MediaControlReceiver,
                    intentFilter,
                )
            }

            override fun onViewDetachedFromWindow(v: View) {
                videoPlayer.view.context.unregisterReceiverSafely(this@MediaControlReceiver)
            }
        }

    init {
        // Removing the listener before adding it keeps it from being registered twice on the view.
        videoPlayer.view.removeOnAttachStateChangeListener(attachListener)
        videoPlayer.view.addOnAttachStateChangeListener(attachListener)
        // A view that is already attached gets no attach call, so the receiver registers now.
        if (videoPlayer.view.isAttachedToWindow) attachListener.onViewAttachedToWindow(videoPlayer.view)
    }

    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        val action = intent?.action

        if (context == null || action == null) {
            return
        }

        // Without a session there are no transport controls to drive, so the broadcast is dropped
        // with a warning.
        val mediaSession: MediaSessionCompat? = videoPlayer.mediaSession
        if (mediaSession == null) {
            Logger.w("No active media session from player.")
            return
        }

        val callback = mediaSession.controller.transportControls

        // Actions other than the four constants fall through the when and do nothing.
        when (action) {
            ACTION_PLAY -> callback.play()
            ACTION_PAUSE -> callback.pause()
            ACTION_REWIND ->
                callback.seekTo(videoPlayer.currentPosition - REWIND_SEEK_INCREMENT_MILLIS)
            ACTION_FAST_FORWARD ->
                callback.seekTo(videoPlayer.currentPosition + FORWARD_SEEK_INCREMENT_MILLIS)
        }
    }
}
