package app.dispatch

/**
 * A [Runnable] task that has a submission time and a [TaskContext].
 */
abstract class SchedulerTask public constructor(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: TaskContext
) : Runnable {
    /**
     * Without arguments, the submission time is 0 and the context is the non-blocking one.
     */
    public constructor() : this(0, SchedulerDefaults.nonBlockingContext)
}
