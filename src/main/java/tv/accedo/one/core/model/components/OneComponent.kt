package tv.accedo.one.core.model.components

/**
 * Base of every page component; the view factory picks the view by the concrete type.
 */
interface OneComponent {
    val id: String
    val visibility: Condition?
}
