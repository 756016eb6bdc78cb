/*
 * Describes one playable video stream as serializable data: its address, protocol, container,
 * resolution, DRM systems with license headers, player feature flags and optional ad and account
 * extras. Every field has a default, so input that omits fields still decodes, except that each
 * Drm must supply its type.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class VideoStream(
    val url: String = "",
    val streamType: StreamType = StreamType.DASH,
    val containerType: ContainerType = ContainerType.UNKNOWN,
    val resolution: Resolution = Resolution.UNKNOWN,
    val label: String = "",
    val live: Boolean = false,
    val drms: List<Drm> = emptyList(),
    val playerFeatures: PlayerFeatures = PlayerFeatures(),
    val extras: Extras? = null
) {
    enum class StreamType {
        HTTP, HLS, DASH, MSS, RTSP, RTP, UNKNOWN
    }

    enum class ContainerType {
        UNKNOWN, MP4, MPEG_PS, MPEG_TS, MXF, QTFF, WEBM, HLS_M3U8
    }

    /**
     * The order value ranks ADAPTIVE first (0) and UNKNOWN last (5), so sorting ascending by it
     * puts adaptive streams before 8K, 4K, HD and SD.
     */
    enum class Resolution(val order: Int) {
        ADAPTIVE(0),
        UHD_8K(1),
        UHD_4K(2),
        HD(3),
        SD(4),
        UNKNOWN(5)
    }

    @Serializable
    data class Drm(
        val type: String,
        val token: String = "",
        val licenseUrl: String = "",
        val licenseTokenHeaders: List<LicenseTokenHeader> = emptyList()
    ) {
        @Serializable
        data class LicenseTokenHeader(
            val name: String = "",
            val value: String = ""
        )
    }

    /**
     * Unlike the other nested groups, Extras is nullable and null by default, so a stream carries
     * no ad or account data unless it is given.
     */
    @Serializable
    data class Extras(
        val adId: String = "",
        val adCuePoints: List<Long> = emptyList(),
        val adBreakId: String = "",
        val accountId: String = "",
        val playerPolicyKey: String = "",
        val videoId: String = "",
        val livePlaybackToken: String? = null
    )

    @Serializable
    data class PlayerFeatures(
        val trickPlay: Boolean = true,
        val audioTracks: AudioTracks = AudioTracks(),
        val subtitleTracks: SubtitleTracks = SubtitleTracks()
    ) {
        @Serializable
        data class AudioTracks(
            val namingBehavior: NamingBehavior = NamingBehavior.REWRITE
        )

        @Serializable
        data class SubtitleTracks(
            val namingBehavior: NamingBehavior = NamingBehavior.REWRITE
        )

        /**
         * REWRITE is the default for both audio and subtitle track naming, so USE_AS_PROVIDED has
         * to be set explicitly.
         */
        enum class NamingBehavior {
            USE_AS_PROVIDED, REWRITE
        }
    }

    companion object {
        const val DRM_TYPE_WIDEVINE = "WIDEVINE"
        const val DRM_TYPE_FAIRPLAY = "FAIRPLAY"
    }
}
