/*
 * Builds navigation directions from the EPG init screen: one action opens a channel with its id, a
 * schedule day and an optional schedule id, the other goes to the empty screen without arguments.
 */
package tv.accedo.one.app.epg

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import tv.accedo.one.app.R

class EpgInitFragmentDirections {
    data class ActionEpgInitToEpgChannel(
        val channelId: String,
        val scheduleDay: Long,
        val scheduleId: String?
    ) : NavDirections {
        override val actionId: Int = R.id.actionEpgInitToEpgChannel

        /**
         * A new Bundle is built on every read; a null scheduleId is stored as a null string under
         * its key.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("channelId", this.channelId)
                result.putLong("scheduleDay", this.scheduleDay)
                result.putString("scheduleId", this.scheduleId)
                return result
            }
    }

    companion object {
        /**
         * scheduleId defaults to null when the caller omits it.
         */
        fun actionEpgInitToEpgChannel(
            channelId: String,
            scheduleDay: Long,
            scheduleId: String? = null
        ): NavDirections = ActionEpgInitToEpgChannel(channelId, scheduleDay, scheduleId)

        fun actionEpgInitToEpgEmpty(): NavDirections = ActionOnlyNavDirections(R.id.actionEpgInitToEpgEmpty)
    }
}
