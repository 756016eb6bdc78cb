/*
 * Serializable navigation bar settings; every field has a default, so absent keys still decode.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class NavigationBar(
    val style: NavigationBarStyle = NavigationBarStyle(),
)
{
    @Serializable
    data class NavigationBarStyle(
        val background: String = "OPAQUE"
    )
}
