package app.devlog

import android.app.Application
import timber.log.Timber

/**
 * Writes the app's log lines to the device log (logcat).
 */
class DeviceLogTree(private val application: Application) : Timber.DebugTree()
