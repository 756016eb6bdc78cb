// Stand-in for Tempo's WorkManagerScheduler (io.tempo, not served): repeats Tempo's sync every periodicIntervalMinutes on Tempo's background thread.
package io.tempo.schedulers

class WorkManagerScheduler(val periodicIntervalMinutes: Long) {
    internal fun runPeriodically(sync: () -> Unit) {
        val intervalMs = periodicIntervalMinutes.coerceAtLeast(1) * 60_000L
        while (true) {
            try {
                Thread.sleep(intervalMs)
            } catch (e: InterruptedException) {
                return
            }
            sync()
        }
    }
}
