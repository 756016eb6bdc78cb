/*
 * Meta variant tagged "redirect" that wraps a target URL with its authorization code.
 */
package tv.accedo.one.core.model.tve

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("redirect")
data class MetaRedirect(
    val redirect: Redirect,
) : Meta() {
    @Serializable
    data class Redirect(val targetUrl: String, val authorizationCode: String)
}
