/*
 * Bridges app content models and the Brightcove player SDK. toVideo builds a player Video from a
 * VideoStream and attaches Widevine license data when the stream has it. The two findVideoById
 * extensions turn the SDK's callback lookups into suspending calls that return null on error or
 * miss. The Player and Event helpers read ExoPlayer timeline state and classify error events, and
 * no function shares state with another.
 */
package brightcove

import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.CatalogError
import com.brightcove.player.edge.OfflineCallback
import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Source
import com.brightcove.player.model.SourceCollection
import com.brightcove.player.model.Video
import com.brightcove.player.network.HttpRequestConfig
import app.util.ContinuationWrapper
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import app.logging.Logger
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.VideoStream

fun VideoStream.toVideo(contentItem: ContentItem?): Video {
    // The first matching branch wins, so stream type beats container: an HLS stream in an MP4
    // container maps to HLS, and MP4 is chosen only when the stream is neither DASH nor HLS.
    val deliveryType = when {
        this.streamType == VideoStream.StreamType.DASH -> DeliveryType.DASH
        this.streamType == VideoStream.StreamType.HLS -> DeliveryType.HLS
        this.containerType == VideoStream.ContainerType.MP4 -> DeliveryType.MP4
        else -> DeliveryType.UNKNOWN
    }
    // Only the first Widevine entry is used; a stream whose only DRM entries are other types takes
    // the plain createVideo path.
    val drmData = this.drms.find { it.type == "WIDEVINE" }
    val video =
        if (drmData != null) {
            val source =
                Source(
                    url,
                    deliveryType,
                )
            // The key_systems entry pairs the Widevine key system name with the license URL the
            // player should request licenses from.
            source.properties["key_systems"] =
                mapOf(
                    "com.widevine.alpha" to mapOf("license_url" to drmData.licenseUrl),
                )
            val sources = setOf(SourceCollection(source, deliveryType))
            val tokenHeaders = hashMapOf<String, Any>()
            // Headers are copied by name, so when two headers share a name the later value wins.
            drmData.licenseTokenHeaders.forEach { tokenHeaders[it.name] = it.value }
            val properties =
                hashMapOf<String, Any>(
                    "projectionFormat" to Video.ProjectionFormat.NORMAL,
                    "widevineHeaders" to tokenHeaders,
                    "odrmPlaybackAllowed" to true,
                )
            Video(properties, sources, mutableListOf())
        } else {
            Video.createVideo(
                url,
                deliveryType,
            )
        }
    // With a null contentItem these three properties are stored as null.
    video.properties["id"] = contentItem?.id
    video.properties["name"] = contentItem?.title
    video.properties["description"] = contentItem?.description
    // This replaces the value set in the DRM branch, so the flag ends true only for DASH; a
    // Widevine HLS stream ends with false.
    video.properties["odrmPlaybackAllowed"] = deliveryType == DeliveryType.DASH
    return video
}

suspend fun Catalog.findVideoById(
    videoId: String,
    config: HttpRequestConfig,
): Video? {
    // If no callback arrives within 30 seconds, withTimeout throws TimeoutCancellationException
    // rather than returning null.
    return withTimeout(30_000L) {
        suspendCancellableCoroutine { cont ->
            val continuation = ContinuationWrapper(cont)
            findVideoByID(
                videoId,
                config,
                object : VideoListener() {
                    override fun onError(errors: MutableList<CatalogError>) {
                        super.onError(errors)
                        // Catalog errors resolve to null instead of an exception, so callers see
                        // the same result as for a missing video.
                        continuation.resume(null)
                    }

                    override fun onVideo(video: Video) {
                        continuation.resume(video)
                    }
                },
            )
        }
    }
}

suspend fun OfflineCatalog.findVideoById(videoId: String): Video? {
    return withTimeout(30_000L) {
        suspendCancellableCoroutine { cont ->
            val continuation = ContinuationWrapper(cont)
            findOfflineVideoById(
                videoId,
                object : OfflineCallback<Video?> {
                    override fun onSuccess(video: Video?) {
                        // A video that is found but is not an offline copy is treated as not
                        // found.
                        if (video != null && video.isOfflineCopy) {
                            continuation.resume(video)
                        } else {
                            continuation.resume(null)
                        }
                    }

                    override fun onFailure(e: Throwable) {
                        // The failure is logged and swallowed, so the caller only sees null.
                        Logger.error(e)
                        continuation.resume(null)
                    }
                },
            )
        }
    }
}

/**
 * Returns null when currentTimeline is empty. Otherwise it passes currentMediaItemIndex and a
 * new Timeline.Window on every call to currentTimeline.getWindow.
 */
fun Player.getCurrentWindow(): Timeline.Window? {
    if (currentTimeline.isEmpty) {
        return null
    } else {
        return currentTimeline.getWindow(
            currentMediaItemIndex,
            Timeline.Window(),
        )
    }
}

fun Event.hasPlaybackErrorCode(): Boolean {
    // The safe cast makes any "error" property that is not a PlaybackException count as false instead of
    // throwing.
    return this.type == "error" && (properties["error"] as? PlaybackException)?.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
}

fun Event.isGeoBlockedError(): Boolean {
    // Both snake_case and camelCase key spellings are accepted; within either spelling, both the
    // code and the subcode must match.
    return this.type == "error" &&
        (
            (properties["error_code"] == "ACCESS_DENIED" && properties["error_subcode"] == "CLIENT_GEO") ||
                (properties["errorCode"] == "ACCESS_DENIED" && properties["errorSubcode"] == "CLIENT_GEO")
        )
}
