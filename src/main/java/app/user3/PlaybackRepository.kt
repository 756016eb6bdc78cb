/*
 * Gives the app one way to call the URLs a playback descriptor carries: fetching the playback and
 * download descriptors, and sending resume, progress, interrupt and batched beacon requests. Each
 * public method runs its request inside call, which hands the service a bearer token string built
 * from the auth repository's access token. It also turns the outcome into an ApiResult. The send
 * methods ignore any response body and report true, so a caller learns only whether the request
 * threw.
 */
package app.user3

import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.PlaybackApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.model.content.PlaybackDescriptor

/**
 * Playback and download descriptors and the calls on a descriptor's refs.
 */
class PlaybackRepository(
    private val playbackService: PlaybackApi,
    private val authRepository: AuthRepository,
    private val responseHandler: NetworkResponseHandler,
) {
    suspend fun fetchPlaybackDescriptor(playbackUrl: String): ApiResult<PlaybackDescriptor> = call {
        playbackService.getPlaybackDescriptor(playbackUrl, token())
    }

    suspend fun fetchDownloadDescriptor(downloadUrl: String): ApiResult<DownloadDescriptor> = call {
        playbackService.getDownloadDescriptor(downloadUrl, token())
    }

    suspend fun sendResume(resumeUrl: String): ApiResult<Boolean> = call {
        playbackService.sendResume(resumeUrl, token())
        true
    }

    suspend fun sendProgressBeacon(beaconUrl: String, positionSeconds: Int): ApiResult<Boolean> = call {
        // The body is a JSON object with a single position field, holding the whole seconds passed
        // in.
        playbackService.sendBeaconJson(beaconUrl, token(), buildJsonObject { put("position", positionSeconds) })
        true
    }

    suspend fun sendInterrupt(interruptUrl: String, positionSeconds: Int): ApiResult<Boolean> = call {
        playbackService.sendInterrupt(interruptUrl, token(), buildJsonObject { put("position", positionSeconds) })
        true
    }

    /**
     * Posts the stored beacon events, as one array, to the analytics event batch endpoint.
     */
    suspend fun uploadBeacons(endpoint: String, beacons: List<JsonObject>): ApiResult<Boolean> = call {
        // Only each stored beacon's event entry is sent, and a beacon without one is dropped
        // rather than sent as null, so the array can be shorter than beacons.
        playbackService.sendBeaconBatch(endpoint, token(), JsonArray(beacons.mapNotNull { it["event"] }))
        true
    }

    /**
     * The access token is read again for every request, inside the suspending call, rather than
     * held by the repository.
     */
    private suspend fun token() = "Bearer ${authRepository.getAccessToken()}"

    /**
     * Any Exception from request, including one thrown while reading the token, becomes the
     * response handler's failure result instead of reaching the caller.
     */
    private suspend fun <T : Any> call(request: suspend () -> T): ApiResult<T> {
        return try {
            responseHandler.success(request())
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }
}
