/*
 * Each method passes its arguments straight to Timber, so log, debug and d are one level, and so
 * are info and i; warn, warning and w; and error and e. Nothing is written until addTree has
 * planted a tree.
 */
package app.logging

import timber.log.Timber

/** The app's logging facade: every call goes to the planted Timber trees. */
object Logger {
    fun addTree(tree: Timber.Tree) = Timber.plant(tree)

    fun log(message: String) = Timber.d(message)

    fun debug(message: String) = Timber.d(message)

    fun d(message: String) = Timber.d(message)

    fun info(message: String) = Timber.i(message)

    fun i(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    /**
     * Passing a null message leaves Timber to build the text from the throwable alone.
     */
    fun warn(
        t: Throwable?,
        message: String? = null,
    ) = Timber.w(t, message)

    fun warning(message: String) = Timber.w(message)

    fun warnWithCause(
        t: Throwable?,
        message: String,
    ) = Timber.w(t, message)

    fun warnException(t: Throwable?) = Timber.w(t)

    fun w(message: String) = Timber.w(message)

    fun w(
        t: Throwable?,
        message: String? = null,
    ) = Timber.w(t, message)

    fun error(message: String) = Timber.e(message)

    fun error(
        t: Throwable?,
        message: String? = null,
    ) = Timber.e(t, message)

    fun exception(t: Throwable?) = Timber.e(t)

    fun e(message: String) = Timber.e(message)

    fun e(
        t: Throwable?,
        message: String? = null,
    ) = Timber.e(t, message)
}
