package app.job

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * A cancellable job that is an element of a [CoroutineContext].
 * It can have a [parent] and can have children attached with [attachChild].
 */
interface Job : CoroutineContext.Element
{
	/**
	 * Key for [Job] instance in the coroutine context.
	 */
	public companion object Key : CoroutineContext.Key<Job>
	
	// ------------ state query ------------
	
	/**
	 * Returns `true` while this job is active.
	 */
	public val isActive : Boolean
	
	/**
	 * Returns `true` if this job was cancelled.
	 */
	public val isCancelled : Boolean
	
	/**
	 * Attaches [child] to this job and returns a handle for the attachment.
	 */
	public fun attachChild(child : ChildJob) : ChildHandle
	
	// ------------ cancellation ------------
	
	/**
	 * Cancels this job. A [cause] can be given to describe the reason for the cancellation.
	 */
	public fun cancel(cause : CancellationException? = null)
	
	/**
	 * Returns the parent for this job, or null, if this job does not have parent.
	 */
	public val parent : Job?
	
	/**
	 * Starts this job; the result tells whether this call started it.
	 */
	public fun start() : Boolean
	
	/**
	 * Suspends until this job is complete.
	 */
	public suspend fun join()
	
	/**
	 * Registers [handler] to be invoked on completion of this job and returns a handle
	 * that can be disposed to unregister it.
	 */
	public fun invokeOnCompletion(handler : (Throwable?) -> Unit) : DisposableHandle
	
	/**
	 * Like [invokeOnCompletion], with flags for invoking [handler] already when cancelling
	 * and for invoking it immediately.
	 */
	public fun invokeOnCompletionOptions(
		onCancelling : Boolean,
		invokeImmediately : Boolean,
		handler : (Throwable?) -> Unit
	) : DisposableHandle
	
	/**
	 * Returns the [CancellationException] that describes the cancellation of this job.
	 */
	public fun getCancellationException() : CancellationException
}
