/*
 * Serializable model of a download's validity window, playback info, markers and events, with
 * every field defaulted so that absent keys still decode.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class DownloadDescriptor constructor(
    val validity: Validity = Validity(),
    val downloadInfo: PlaybackDescriptor.PlaybackInfo = PlaybackDescriptor.PlaybackInfo(),
    val markers: PlaybackDescriptor.Markers = PlaybackDescriptor.Markers(),
    val events: Events = Events()
) {
    @Serializable
    data class Validity constructor(
            val expiresAt: String = "",
            val expiresAtEpoch: Long = Long.MAX_VALUE
    ) {
        /**
         * Treats the epoch value as seconds and scales it to milliseconds once, on first access;
         * for example, 5 becomes 5000.
         */
        val expiresAtTimestamp: Long by lazy {
            expiresAtEpoch * 1000
        }
    }
}
