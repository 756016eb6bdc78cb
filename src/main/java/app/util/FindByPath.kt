package app.util

/** The value found by following [path] through nested maps, or null where a step is missing. */
fun Map<*, *>.findByPath(path: List<String>): Any? =
    path.fold(this as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
