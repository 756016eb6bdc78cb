package tv.accedo.one.core.resource

/**
 * Empty action, usable wherever a () -> Unit callback is required.
 */
internal object NoOpAction3 : () -> Unit {
    override fun invoke() = Unit
}
