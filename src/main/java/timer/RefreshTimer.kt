package timer

import android.os.Handler
import android.os.Looper
import javax.inject.Provider

/**
 * Ticks on the main thread at each whole minute of the network time, between [start] and [stop],
 * and tells its listeners.
 */
class RefreshTimer(private val timeProvider: Provider<Long>) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()

    private val tick = object : Runnable {
        override fun run() {
            listeners.forEach { it() }
            schedule()
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    /** The same as [addListener]. */
    fun setOnRefresh(listener: () -> Unit) = addListener(listener)

    fun start() {
        stop()
        schedule()
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }

    private fun schedule() {
        handler.postDelayed(tick, MINUTE_MS - Math.floorMod(timeProvider.get(), MINUTE_MS))
    }

    private companion object {
        const val MINUTE_MS = 60_000L
    }
}
