package app.job

/**
 * A [Deferred] that is completed by the code that created it, by calling [complete].
 */
interface CompletableDeferred<T : Any?> : Deferred<T>
{
	/**
	 * Completes this deferred value with the given [value] and returns whether this call completed it.
	 */
	public fun complete(value : T) : Boolean
}
