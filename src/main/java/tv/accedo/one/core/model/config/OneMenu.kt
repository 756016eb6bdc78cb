/*
 * Serializable menu config holding a separate MenuList for mobile, tablet and tv, each defaulting
 * to MenuList().
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class OneMenu(
    val mobile: MenuList = MenuList(),
    val tablet: MenuList = MenuList(),
    val tv: MenuList = MenuList()
)
