package app.tracing

import app.logging.Logger

/**
 * Marks the steps of the app's start in the log.
 */
object StartupTracer {
    object Checkpoint {
        fun record(category: String, message: String) {
            Logger.info("$category: $message")
        }
    }
}
