/*
 * Routes dispatched blocks to the shared scheduler under the blocking task context and ignores the
 * coroutine context passed in. The two dispatch methods differ only in the tail-dispatch flag.
 */
package app.dispatch

import app.concurrent.Parallelism
import app.job.CoroutineContext
import app.job.CoroutineDispatcher

/**
 * A [CoroutineDispatcher] that hands its tasks to [DefaultScheduler] in the blocking task context.
 */
class ParallelismDispatcher : CoroutineDispatcher() {

    companion object {
        @JvmField
        val instance = ParallelismDispatcher()
    }

    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        Parallelism.checkParallelism(parallelism)
        // A request at or above the scheduler maximum needs no limit, so this unlimited instance
        // is returned.
        if (parallelism >= SchedulerDefaults.MAX_PARALLELISM) return this
        return super.limitedParallelism(parallelism)
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        DefaultScheduler.dispatchToScheduler(block, SchedulerDefaults.blockingContext, tailDispatch = false)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        DefaultScheduler.dispatchToScheduler(block, SchedulerDefaults.blockingContext, tailDispatch = true)
    }
}
