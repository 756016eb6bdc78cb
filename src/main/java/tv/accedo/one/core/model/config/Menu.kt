package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * One menu group; the first of a form factor is the primary menu, the second the secondary.
 */
@Serializable
data class Menu(val items: List<MenuItem> = emptyList())
