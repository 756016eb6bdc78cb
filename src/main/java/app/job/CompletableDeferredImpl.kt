package app.job

/**
 * [CompletableDeferred] built on [JobSupport]; it is attached to [parent] when created.
 */
internal class CompletableDeferredImpl<T : Any?>(parent : Job?) : JobSupport(true), CompletableDeferred<T>
{
	/**
	 * The parent link is made during construction, so the new instance is attached before any
	 * caller can complete it.
	 */
	init
	{
		initParentJob(parent)
	}
	
	@Suppress("UNCHECKED_CAST")
	override fun getCompleted() : T = getCompletedInternal() as T
	override suspend fun await() : T = awaitInternal() as T
	override fun onCancelComplete() = true
	override fun complete(value : T) = makeCompleting(value)
}
