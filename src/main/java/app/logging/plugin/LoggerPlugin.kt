package app.logging.plugin

import android.app.Application

/** A logger that receives the app's log messages; its class holds a static FACTORY. */
interface LoggerPlugin {
    fun log(priority: Int, tag: String?, message: String, t: Throwable?)

    /** Creates the plugin's logger for the application. */
    interface Factory {
        fun create(application: Application): LoggerPlugin
    }
}
