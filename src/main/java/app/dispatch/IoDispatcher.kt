package app.dispatch

import app.concurrent.SystemProperties
import app.job.CoroutineContext
import app.job.CoroutineDispatcher
import app.job.EmptyCoroutineContext
import app.job.ExecutorCoroutineDispatcher
import app.math.MathUtils
import java.util.concurrent.Executor

/**
 * The dispatcher shown as "Dispatchers.IO".
 *
 * It hands its tasks to [ParallelismDispatcher], limited to the value of the
 * "kotlinx.coroutines.io.parallelism" system property, which defaults to 64
 * or the number of processors, whichever is larger.
 */
object IoDispatcher : ExecutorCoroutineDispatcher(), Executor {
    /**
     * The system property overrides the default of max(64, processor count): 8 processors give 64,
     * 128 processors give 128.
     */
    @JvmField
    val limitedDispatcher: CoroutineDispatcher = ParallelismDispatcher.instance.limitedParallelism(
        SystemProperties.systemProp(
            "kotlinx.coroutines.io.parallelism",
            MathUtils.coerceAtLeast(64, SystemProperties.availableProcessors())
        )
    )

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        limitedDispatcher.dispatchYield(context, block)
    }

    override fun close() {
        // Closing is always refused, because this dispatcher is a single shared object.
        throw IllegalStateException("Cannot be invoked on Dispatchers.IO")
    }

    override fun execute(command: Runnable) {
        // A plain Executor call carries no coroutine context, so the empty one is passed on.
        dispatch(EmptyCoroutineContext, command)
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        limitedDispatcher.dispatch(context, block)
    }

    override fun toString(): String = "Dispatchers.IO"
}
