package app.util

/** Convert Int to Boolean. 0 -> false, anything else -> true. */
fun Int.toBoolean(): Boolean = this != 0

/** Convert Boolean to Int (1/0). */
fun Boolean.toInt(): Int = if (this) 1 else 0

/** Convert Boolean to a "1"/"0" string. */
fun Boolean.toStringValue(): String = toInt().toString()
