package tv.accedo.one.core.resource

/**
 * Callback that performs no action and returns Unit when invoked.
 */
internal object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
