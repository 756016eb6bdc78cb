/*
 * Owns one scheduler built from the constructor's pool sizes, keep-alive and name, and forwards
 * every dispatch to it. Callers that need a specific task context use dispatchToScheduler instead
 * of dispatch.
 */
package app.dispatch

import app.job.CoroutineContext
import app.job.ExecutorCoroutineDispatcher
import kotlinx.coroutines.scheduling.CoroutineScheduler

/**
 * A dispatcher to the [CoroutineScheduler].
 */
open class SchedulerDispatcher(
    @JvmField val corePoolSize: Int,
    @JvmField val maxPoolSize: Int,
    @JvmField val idleWorkerKeepAliveNs: Long,
    @JvmField val schedulerName : String
) : ExecutorCoroutineDispatcher() {

    /**
     * It is created once, at construction, and because it is a var a later createScheduler result
     * can replace it.
     */
    @JvmField
    var scheduler: CoroutineScheduler = createScheduler()

    fun createScheduler(): CoroutineScheduler =
        CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)

    fun dispatchToScheduler(block: Runnable, context: TaskContext, tailDispatch: Boolean) {
        scheduler.dispatch(block, context, tailDispatch)
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        scheduler.dispatch(block)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        scheduler.dispatch(block, tailDispatch = true)
    }

}
