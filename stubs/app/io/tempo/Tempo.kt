// Stand-in for the Tempo network-time library (io.tempo, not served): no time server can be reached here, so its time is the device clock.
package io.tempo

import android.app.Application
import io.tempo.schedulers.WorkManagerScheduler

object Tempo {
    @Volatile
    private var initialized = false

    @JvmStatic
    @JvmOverloads
    fun initialize(application: Application, scheduler: WorkManagerScheduler? = null) {
        initialized = true
    }

    /** The time in epoch milliseconds, or null before [initialize]. */
    @JvmStatic
    fun now(): Long? = if (initialized) System.currentTimeMillis() else null
}
