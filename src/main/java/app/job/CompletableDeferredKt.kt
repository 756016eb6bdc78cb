/*
 * Factory that creates a CompletableDeferredImpl, optionally attached to parent.
 */
package app.job

public fun <T : Any?> CompletableDeferred(parent : Job? = null) : CompletableDeferred<T> = CompletableDeferredImpl<T>(parent)
