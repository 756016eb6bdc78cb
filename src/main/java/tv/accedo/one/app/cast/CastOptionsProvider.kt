/*
 * Builds the Cast framework configuration: a media notification with a play/pause toggle and a
 * stop-casting action, both opening ExpandedControlsActivity, goes into the media options. Those
 * options and the receiver application id read from resources then go into the CastOptions
 * returned to the framework. No extra session providers are supplied.
 */
package tv.accedo.one.app.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import tv.accedo.one.app.R

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions = NotificationOptions.Builder()
            .setActions(
                listOf(
                    "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                    "com.google.android.gms.cast.framework.action.STOP_CASTING"
                ),
                intArrayOf(0, 1)
            )
            .setTargetActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()

        return CastOptions
            .Builder()
            .setReceiverApplicationId(context.resources.getString(R.string.cast_receiver_application_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
