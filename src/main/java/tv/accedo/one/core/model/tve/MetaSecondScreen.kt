/*
 * Meta variant tagged "second-screen", decoded from a nested object holding a portal URL and
 * authorization code.
 */
package tv.accedo.one.core.model.tve

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("second-screen")
data class MetaSecondScreen(
    val secondScreen: SecondScreen
) : Meta() {
    @Serializable
    data class SecondScreen(
        val portalUrl: String,
        val authorizationCode: String
    )
}
