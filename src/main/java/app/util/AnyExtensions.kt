package app.util

/**
 * Allows for explicit indication that some operation is ignored.
 */
fun Any?.ignore() {}
