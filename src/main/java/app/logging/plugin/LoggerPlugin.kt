package app.logging.plugin

import android.app.Application

/**
 * A logger that receives the app's log lines (loaded by PluginLoggerTree from the log_ string
 * resources).
 */
interface LoggerPlugin {
    fun log(priority: Int, tag: String?, message: String, t: Throwable?)

    interface Factory {
        fun create(application: Application): LoggerPlugin
    }
}
