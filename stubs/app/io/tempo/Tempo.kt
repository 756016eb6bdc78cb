// Stand-in for the Tempo network-time library (io.tempo, not served): asks an SNTP server for the time, keeps its offset from the device clock and answers now() from it.
package io.tempo

import android.app.Application
import android.os.SystemClock
import io.tempo.schedulers.WorkManagerScheduler
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Network time: after a successful sync, [now] is the server's time carried forward on the
 * elapsed-realtime clock, so changes to the device clock do not move it. Before the first sync it
 * is null. Syncs run on a background thread at [initialize] and then as often as the scheduler says.
 */
object Tempo {
    private const val DEFAULT_HOST = "time.google.com"
    private const val NTP_PORT = 123
    private const val TIMEOUT_MS = 5_000
    private const val NTP_EPOCH_OFFSET_S = 2_208_988_800L

    @Volatile
    private var serverTimeAtSync = 0L

    @Volatile
    private var elapsedAtSync = -1L

    @Volatile
    private var initialized = false

    private var host = DEFAULT_HOST

    @JvmStatic
    @JvmOverloads
    fun initialize(
        application: Application,
        scheduler: WorkManagerScheduler? = null,
        host: String = DEFAULT_HOST,
    ) {
        synchronized(this) {
            if (initialized) return
            initialized = true
            this.host = host
        }
        val thread = Thread({
            syncOnce()
            scheduler?.runPeriodically { syncOnce() }
        }, "tempo-sync")
        thread.isDaemon = true
        thread.start()
    }

    @JvmStatic
    fun isInitialized(): Boolean = elapsedAtSync >= 0

    /** The network time in epoch milliseconds, or null before the first successful sync. */
    @JvmStatic
    fun now(): Long? {
        val elapsed = elapsedAtSync
        if (elapsed < 0) return null
        return serverTimeAtSync + (SystemClock.elapsedRealtime() - elapsed)
    }

    /** Asks the server once; a failure keeps the last result. */
    @JvmStatic
    fun syncOnce(): Boolean = try {
        val (serverTime, elapsed) = requestTime(host)
        serverTimeAtSync = serverTime
        elapsedAtSync = elapsed
        true
    } catch (e: Exception) {
        false
    }

    /** One SNTP (RFC 4330) exchange; returns the server time at the moment of [SystemClock.elapsedRealtime]. */
    private fun requestTime(host: String): Pair<Long, Long> {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            val address = InetAddress.getByName(host)
            val buffer = ByteArray(48)
            buffer[0] = 0x1B // version 3, client mode
            val requestElapsed = SystemClock.elapsedRealtime()
            socket.send(DatagramPacket(buffer, buffer.size, address, NTP_PORT))
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseElapsed = SystemClock.elapsedRealtime()
            // Transmit timestamp of the server, at bytes 40..47: seconds and fraction since 1900.
            val seconds = readUnsigned32(buffer, 40)
            val fraction = readUnsigned32(buffer, 44)
            val serverMs = (seconds - NTP_EPOCH_OFFSET_S) * 1000 + fraction * 1000 / 0x1_0000_0000L
            // Half the round trip has passed since the server stamped its answer.
            return Pair(serverMs + (responseElapsed - requestElapsed) / 2, responseElapsed)
        }
    }

    private fun readUnsigned32(b: ByteArray, offset: Int): Long =
        ((b[offset].toLong() and 0xFF) shl 24) or
            ((b[offset + 1].toLong() and 0xFF) shl 16) or
            ((b[offset + 2].toLong() and 0xFF) shl 8) or
            (b[offset + 3].toLong() and 0xFF)
}
