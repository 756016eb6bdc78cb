/*
 * Closes a possibly null resource after a block. A close failure is thrown if the block succeeded,
 * or attached as suppressed to the block's own error.
 */
package app.util.io

import java.io.Closeable

public inline fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}
