/*
 * Holds a Google IMA DAI advertisement setup decoded with kotlinx.serialization under the
 * GOOGLE_IMA_DAI type name. Every field has a default, so missing JSON keys decode to empty
 * values. Extras takes pause-screen settings either as a nested taglessRequests object or as flat
 * slash-named string keys, and turns both into one TaglessRequests on first access.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GOOGLE_IMA_DAI")
data class AdvertisementGoogleImaDai(
    override val label: String = "",
    val extras: Extras = Extras(),
    val googleImaDai: GoogleImaDai = GoogleImaDai(),
) : Advertisement() {
    @Serializable
    data class Extras(
        @SerialName("taglessRequests/pauseScreen/url")
        private val _pauseScreenTaglessUrl: String? = null,
        @SerialName("taglessRequests/pauseScreen/showAfterSeconds")
        private val _pauseScreenShowAfterSeconds: String = "0",
        @SerialName("taglessRequests/pauseScreen/enabled")
        private val _pauseScreenEnabled: String = "false",
        @SerialName("taglessRequests")
        private val _taglessRequests: TaglessRequests? = null,
    ) {
        // Without a taglessRequests object, one is built from the flat pause-screen fields.
        val taglessRequests: TaglessRequests by lazy {
            // A nested taglessRequests object wins, and the flat keys are then ignored even when
            // set.
            _taglessRequests ?: TaglessRequests(
                pauseAdScreen = PauseScreen(
                    enabled = _pauseScreenEnabled == "true",
                    showAfterSeconds = try {
                        // "30" gives 30, while "2.5" or a blank value fails to parse and falls
                        // back to 0.
                        _pauseScreenShowAfterSeconds.toLong()
                    } catch (_: java.lang.Exception) {
                        0
                    },
                    url = _pauseScreenTaglessUrl
                )
            )
        }
    }

    /**
     * Without streamTypes in the JSON, HLS is the only stream type.
     */
    @Serializable
    data class GoogleImaDai(
        val live: Boolean = false,
        val cmsId: String = "",
        val videoId: String = "",
        val apiKey: String = "",
        val assetKey: String = "",
        val adTagParameters: Map<String, String> = emptyMap(),
        val drms: List<VideoStream.Drm> = emptyList(),
        val streamTypes: List<String> = listOf("HLS"),
    )

    @Serializable
    data class PauseScreen(
        val enabled: Boolean = false,
        val showAfterSeconds: Long = 0,
        val url: String? = null,
    )

    @Serializable
    data class TaglessRequests(
        val pauseAdScreen: PauseScreen? = null,
    )
}
