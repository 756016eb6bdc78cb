/*
 * Declares the Retrofit endpoints for playback: download and playback descriptors, resume
 * position, beacons and interrupts. Each request goes to a full URL supplied by the caller rather
 * than a fixed path.
 */
package app.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import tv.accedo.one.core.model.content.BeaconEvent
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.model.content.PlaybackDescriptor

interface PlaybackApi {
    /**
     * A null token leaves out the Authorization header, so the descriptor can be requested without
     * one.
     */
    @GET
    suspend fun getDownloadDescriptor(
        @Url downloadUrl: String,
        @Header("Authorization") token: String?,
    ): DownloadDescriptor

    @GET
    suspend fun getPlaybackDescriptor(
        @Url playbackUrl: String,
        @Header("Authorization") token: String?,
    ): PlaybackDescriptor

    /**
     * Returns nothing; only the status matters, and a failure status is thrown as HttpException.
     */
    @POST
    suspend fun sendResume(
        @Url resumeUrl: String,
        @Header("Authorization") token: String,
    )

    /**
     * The beacon list is serialized as a JSON array by the configured converter, whereas
     * sendBeaconJson sends a single object.
     */
    @POST
    suspend fun sendBeacons(
        @Url beaconUrl: String,
        @Header("Authorization") token: String,
        @Body body: List<BeaconEvent>,
    )

    /**
     * The analytics event batch: stored beacon events posted as one JSON array.
     */
    @POST
    suspend fun sendBeaconBatch(
        @Url endpoint: String,
        @Header("Authorization") token: String,
        @Body body: JsonArray,
    )

    @POST
    suspend fun sendBeaconJson(
        @Url beaconUrl: String,
        @Header("Authorization") token: String,
        @Body body: JsonObject,
    )

    @POST
    suspend fun sendInterrupt(
        @Url interruptUrl: String,
        @Header("Authorization") token: String,
        @Body body: JsonObject,
    )
}
