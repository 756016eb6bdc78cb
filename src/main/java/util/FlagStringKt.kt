package util

/** A flag as ad servers take it: "1" for true, "0" for false. */
fun Boolean.toFlagString(): String = if (this) "1" else "0"
