package tv.accedo.one.core.resource

/**
 * Invoking this callback has no effect and just returns Unit.
 */
internal object NoOpAction4 : () -> Unit {
    override fun invoke() = Unit
}
