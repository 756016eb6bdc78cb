/*
 * Serializable list of menus; the list is empty when the field is missing.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class MenuList(val menus: List<Menu> = emptyList())
