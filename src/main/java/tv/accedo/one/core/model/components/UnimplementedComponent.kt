package tv.accedo.one.core.model.components

/**
 * Stands for a component of a type the app does not support; it shows nothing.
 */
data class UnimplementedComponent(
    override val id: String,
    override val visibility: Condition? = null,
) : OneComponent
