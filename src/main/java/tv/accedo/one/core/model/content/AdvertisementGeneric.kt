/*
 * Models an ad that kotlinx.serialization decodes as an Advertisement subtype under the "GENERIC"
 * serial name, and every property has a default, so absent keys still decode.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generic ad content.
 */
@Serializable
@SerialName("GENERIC")
data class AdvertisementGeneric(
    override val label: String = "",
    val extras: Extras = Extras(),
    val generic: Generic = Generic()
) : Advertisement() {
    /**
     * Every field is nullable with a null default, so a payload may leave out any of them.
     */
    @Serializable
    data class Extras(
        val accountId: String? = null,
        val adConfigId: String? = null,
        val livePlaybackToken: String? = null,
        val videoId: String? = null,
        val playerId: String? = null,
        val playerPolicyKey: String? = null,
    )

    @Serializable
    data class Generic(
        val bundleIdentifier: String = ""
    )

    companion object {
        const val BUNDLE_BRIGHTCOVE: String = "tv.accedo.brightcove.ssai"
    }
}
