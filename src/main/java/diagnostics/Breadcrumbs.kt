package diagnostics

import app.logging.Logger

/**
 * The trail of notable app events (the start's states, the first page shown) that a diagnostics
 * report reads back; the latest [MAX_SIZE] are kept.
 */
object Breadcrumbs {
    private const val MAX_SIZE = 100

    private val trail = ArrayDeque<String>()

    fun add(category: String, message: String) {
        synchronized(trail) {
            if (trail.size == MAX_SIZE) trail.removeFirst()
            trail.addLast("$category: $message")
        }
        Logger.debug("Breadcrumb $category: $message")
    }

    fun all(): List<String> = synchronized(trail) { trail.toList() }
}
