/*
 * Cancellation exception that holds its job. It attaches the cause only when one is given, skips
 * stack capture, and compares by message, job and cause.
 */
package app.job

import java.util.concurrent.CancellationException

/**
 * Subclass of [CancellationException] that carries additional information
 * about the job the coroutine was cancelled for.
 */
internal class JobCancellationException(
	message : String?,
	cause : Throwable?,
	@Transient
	@JvmField
	val job : Job
) : CancellationException(message)
{
	init
	{
		// initCause may be called only once. Because the superclass gets only the message, this
		// call is the one that sets the cause.
		if(cause != null)
			initCause(cause)
	}
	
	override fun fillInStackTrace() : Throwable
	{
		// Clearing the trace avoids the cost of capturing a stack trace each time one is created.
		stackTrace = emptyArray()
		return this
	}
	
	override fun equals(other : Any?) : Boolean
	{
		if(other === this) return true
		if(other !is JobCancellationException) return false
		return other.message == message && other.job == job && other.cause == cause
	}
	
	override fun hashCode() = (message!!.hashCode() * 31 + job.hashCode()) * 31 + cause.hashCode()
	override fun toString() = super.toString() + "; job=$job"
}
