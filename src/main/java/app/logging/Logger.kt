package app.logging

import timber.log.Timber

/**
 * The app's logger: forwards to Timber's planted trees.
 */
object Logger {
    fun d(message: String) = Timber.d(message)
    fun i(message: String) = Timber.i(message)
    fun w(message: String) = Timber.w(message)
    fun e(t: Throwable?, message: String) = Timber.e(t, message)
    fun debug(message: String) = d(message)
    fun info(message: String) = i(message)
    fun warn(message: String) = w(message)
    fun error(t: Throwable?, message: String? = null) = Timber.e(t, message)
}
