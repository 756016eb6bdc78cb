package app.util

/** The drawable name under which the app ships the icon of [key]; icons keep their key's name. */
fun translateKey(key: String): String = key
