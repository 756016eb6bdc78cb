/*
 * Serializable settings; analytics decodes to null when absent, but a present block needs
 * accountId.
 */
package tv.accedo.one.player.brightcove

import kotlinx.serialization.Serializable

@Serializable
data class OneBrightcoveProperties(
    val analytics: Analytics? = null
) {

    @Serializable
    data class Analytics(
        val accountId: String
    )
}
