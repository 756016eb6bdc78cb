// Stand-in for Tempo's WorkManagerScheduler (io.tempo, not served): the interval at which Tempo would sync again; the device-clock stand-in has nothing to sync.
package io.tempo.schedulers

class WorkManagerScheduler(val periodicIntervalMinutes: Long)
