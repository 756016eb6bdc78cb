package tv.accedo.one.core.resource

/**
 * Function value that does nothing, for callbacks needing no action.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
