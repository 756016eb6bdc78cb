/*
 * Serializable menu config holding menu groups and a style, each defaulting to empty when absent.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class OneMenus(
    val groups: List<Menu> = listOf(),
    val style: Style = Style(),
)
