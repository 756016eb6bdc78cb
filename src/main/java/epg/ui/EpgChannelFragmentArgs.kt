/*
 * Carries a channel id, a schedule day and an optional schedule id between navigation destinations
 * inside a Bundle. toBundle writes each field under a fixed key and fromBundle reads the same keys
 * back, so the two must stay in step. channelId and scheduleDay are required, and fromBundle
 * throws IllegalArgumentException when either is absent or when channelId is null.
 */
package epg.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class EpgChannelFragmentArgs(
    val channelId: String,
    val scheduleDay: Long,
    val scheduleId: String?
) : NavArgs {

    fun toBundle(): Bundle =
        Bundle().apply {
            putString("channelId", this@EpgChannelFragmentArgs.channelId)
            putLong("scheduleDay", this@EpgChannelFragmentArgs.scheduleDay)
            putString("scheduleId", this@EpgChannelFragmentArgs.scheduleId)
        }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EpgChannelFragmentArgs {
            // The class loader is set on the bundle before any value is read from it.
            bundle.classLoader = EpgChannelFragmentArgs::class.java.classLoader
            val channelId: String
            if (bundle.containsKey("channelId")) {
                channelId = bundle.getString("channelId") ?: throw IllegalArgumentException("Argument \"channelId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"channelId\" is missing and does not have an android:defaultValue")
            }
            val scheduleDay: Long
            // The presence check comes first because getLong returns 0 for a missing key, which
            // would hide an absent argument.
            if (bundle.containsKey("scheduleDay")) {
                scheduleDay = bundle.getLong("scheduleDay")
            } else {
                throw IllegalArgumentException("Required argument \"scheduleDay\" is missing and does not have an android:defaultValue")
            }
            return EpgChannelFragmentArgs(
                channelId,
                scheduleDay,
                if (bundle.containsKey("scheduleId")) bundle.getString("scheduleId") else null
            )
        }
    }
}
