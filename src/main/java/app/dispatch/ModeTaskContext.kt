package app.dispatch

/**
 * A [TaskContext] with a fixed task mode that does nothing after a task.
 */
class ModeTaskContext(override val taskMode: Int) : TaskContext {
    /**
     * This context has nothing to do once a task finishes.
     */
    override fun afterTask() {}
}
