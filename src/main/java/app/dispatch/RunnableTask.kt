/*
 * Wraps a plain Runnable so the scheduler can run it with a submission time and a task context.
 */
package app.dispatch

import app.job.DebugStrings

/**
 * A basic [SchedulerTask] that takes a raw [Runnable]
 */
class RunnableTask(
    @JvmField val block: Runnable,
    submissionTime: Long,
    taskContext: TaskContext
) : SchedulerTask(submissionTime, taskContext) {
    override fun run() {
        try {
            block.run()
        } finally {
            // This runs in finally so the context is notified even when the block throws.
            taskContext.afterTask()
        }
    }

    override fun toString(): String =
        "Task[${DebugStrings.classSimpleName(block)}@${DebugStrings.hexAddress(block)}, $submissionTime, $taskContext]"
}
