/*
 * Creates the notification channel for media playback on Android O and later, with default
 * importance, no lights, vibration, sound, badge, Do Not Disturb bypass or (from Q) bubbles, and
 * public visibility on the lock screen.
 */
package tv.accedo.one.app.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

object NotificationChannelFactory : () -> NotificationChannel {
    @RequiresApi(Build.VERSION_CODES.O)
    override fun invoke(): NotificationChannel {
        return NotificationChannel(
            "com.midco.sportsplus.MEDIA_PLAYBACK",
            "Media playback",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            setShowBadge(false)
            setBypassDnd(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // setAllowBubbles exists only from API 29, so it needs its own check even though
            // invoke already requires API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(false)
            }
        }
    }
}
