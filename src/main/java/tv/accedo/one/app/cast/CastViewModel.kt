/*
 * Connects the app to the Google Cast framework and reports each step to the UI as a CastResult
 * through one LiveData. initialize takes the shared CastContext once, registers the session
 * listener, and may ask for the intro overlay. Each started or resumed session then gets a
 * handshake, a JSON message built by HashJsonBuilder and sent on the config's channel. startCast
 * fetches the item's playback, records currentItem, and passes the built MediaInfo and start
 * position to loadMedia. loadMedia suspends on a continuation handed to ConnectionWaiter before it
 * reports the media loaded.
 */
package tv.accedo.one.app.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.api.ServiceVariation
import app.cast.CastSessionListener
import app.cast.buildMediaInfo
import app.cast.isCastAvailable
import app.logging.Logger
import app.user2.UserDataStore
import app.user3.ConfigRepository
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import app.user3.fetchVideo
import app.util.hasEnabledCast
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.buildJsonObject
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.config.Cast
import tv.accedo.one.core.model.content.ContentItem

/**
 * Casting: the cast session, the hand-shake with the receiver, and loading an item's stream on it.
 */
@HiltViewModel
class CastViewModel @Inject constructor(
    application: Application,
    private val configRepository: ConfigRepository,
    private val contentRepository: ContentRepository,
    private val playbackRepository: PlaybackRepository,
    private val userDataStore: UserDataStore,
    private val serviceVariation: ServiceVariation,
) : AndroidViewModel(application) {

    /**
     * MediaStatus and PlaybackDescriptorFetched extend StateChanged. An observer that checks `is
     * StateChanged` also receives them, and can still tell them apart by class.
     */
    sealed class CastResult {
        class Error(val error: ApiResult.Failure<*>) : CastResult()

        open class StateChanged(val state: State) : CastResult()

        class MediaStatus(state: State) : StateChanged(state)

        class PlaybackDescriptorFetched(state: State) : StateChanged(state)

        enum class State {
            SHOW_INTRODUCTORY_OVERLAY,
            SESSION_STARTED,
            SESSION_ENDED,
            PLAYBACK_DESCRIPTOR_FETCHING,
            PLAYBACK_DESCRIPTOR_FETCHED,
            REMOTE_MEDIA_LOADING,
            REMOTE_MEDIA_LOADED,
        }
    }

    /** The hashes the receiver needs to reach the same backend. */
    inner class ActionBinder {
        /**
         * The config value wins unless it is blank; for example an empty orgHash in the cast
         * properties falls back to serviceVariation.getOrgHash().
         */
        val orgHash: String get() = castProperties.orgHash.ifBlank { serviceVariation.getOrgHash() }
        val apiHash: String get() = castProperties.apiHash.ifBlank { serviceVariation.getApiHash() }
    }

    val actionBinder = ActionBinder()

    /**
     * The JvmName keeps this getter from clashing, for Java callers, with AndroidViewModel's own
     * getApplication().
     */
    val application: Application
        @JvmName("getCastApplication") get() = getApplication()

    /**
     * Only the latest value is kept, so an observer that is not active misses the intermediate
     * states of a quick sequence and sees just the last.
     */
    private val results = MutableLiveData<CastResult>()

    /**
     * Set only after a successful playback fetch; a failed fetch leaves the previous item in
     * place.
     */
    private var currentItem: ContentItem? = null

    private var castContext: CastContext? = null

    /**
     * Recomputed on every read. An exception from the config lookup, or no enabled cast entry,
     * yields a default Cast.Properties().
     */
    private val castProperties: Cast.Properties
        get() = runCatching { configRepository.getS3Config().features.cast.firstOrNull { it.enabled }?.properties }
            .getOrNull() ?: Cast.Properties()

    /**
     * Start reports SESSION_STARTED and then hands the session to handshake. Resume only hands it
     * to handshake. End reports SESSION_ENDED whatever the error code.
     */
    private val sessionListener = object : CastSessionListener {
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            results.value = CastResult.StateChanged(CastResult.State.SESSION_STARTED)
            viewModelScope.launch { handshake(session) }
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            viewModelScope.launch { handshake(session) }
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            results.value = CastResult.StateChanged(CastResult.State.SESSION_ENDED)
        }
    }

    fun castResults(): LiveData<CastResult> = results

    fun currentItem(): ContentItem? = currentItem

    fun isCastAvailable(): Boolean = application.isCastAvailable()

    fun isCastEnabled(): Boolean =
        runCatching { configRepository.getS3Config().hasEnabledCast() }.getOrDefault(false) && isCastAvailable()

    fun initialize() {
        // If getSharedInstance threw before, castContext is still null, so a later call tries
        // again.
        if (castContext != null) return
        castContext = runCatching { CastContext.getSharedInstance(application) }
            .onFailure { Logger.warn("The cast context is not available: $it") }
            .getOrNull()
        sessionManager()?.addSessionManagerListener(sessionListener, CastSession::class.java)
        // The overlay is requested only when a receiver is around and the config enables it.
        if (canShowCastOverlay() && shouldShowIntroOverlay()) {
            results.value = CastResult.StateChanged(CastResult.State.SHOW_INTRODUCTORY_OVERLAY)
        }
    }

    fun initialise() = initialize()

    /**
     * Falls back to the no-argument shared instance when initialize has not set castContext; the
     * safe calls treat that instance as possibly null.
     */
    fun sessionManager(): SessionManager? =
        (castContext ?: CastContext.getSharedInstance())?.sessionManager

    /**
     * A null manager, session or flag all count as not casting.
     */
    fun isCasting(): Boolean = sessionManager()?.currentCastSession?.isConnected == true

    /** A receiver is around to cast to. */
    fun canShowCastOverlay(): Boolean =
        (castContext ?: CastContext.getSharedInstance())?.castState.let { it != null && it != CastState.NO_DEVICES_AVAILABLE }

    fun shouldShowIntroOverlay(): Boolean = castProperties.introductionOverlayEnabled

    fun statusToString(status: Status): String = CommonStatusCodes.getStatusCodeString(status.statusCode)

    /** Sends the backend's hashes on the config's channel, when one is set. */
    private suspend fun handshake(session: CastSession) {
        val channel = castProperties.channel
        // With no channel configured, no message is sent.
        if (channel.isBlank()) return
        val message = buildJsonObject(HashJsonBuilder(this)).toString()
        // The coroutine stays suspended until the callback resumes it, or until viewModelScope is
        // cancelled.
        val status = suspendCancellableCoroutine { cont ->
            session.sendMessage(channel, message).setResultCallback(HandshakeResultCallback<Status>(this, cont))
        }
        // A failed handshake is only logged; the session stays open.
        if (!status.isSuccess) Logger.warn("Cast handshake failed: ${statusToString(status)}")
    }

    /** Fetches the item's playback and loads its stream on the connected receiver. */
    fun startCast(itemId: String, itemType: String, itemSearchConfig: ItemSearchParams?) {
        viewModelScope.launch {
            results.value = CastResult.StateChanged(CastResult.State.PLAYBACK_DESCRIPTOR_FETCHING)
            val playbackItem = when (val result = fetchVideo(contentRepository, playbackRepository, itemId, itemType, itemSearchConfig)) {
                is ApiResult.Failure -> {
                    results.value = CastResult.Error(result)
                    return@launch
                }
                is ApiResult.Success -> result.data
            }
            currentItem = playbackItem.contentItem
            results.value = CastResult.PlaybackDescriptorFetched(CastResult.State.PLAYBACK_DESCRIPTOR_FETCHED)
            // The item counts as live if any of its streams is marked live.
            val isLive = playbackItem.playbackInfo.videoStreams.any { it.live }
            // A finished item restarts from 0. Otherwise seconds become milliseconds, so 95 s of
            // progress starts at 95000 ms.
            loadMedia(
                playbackItem.buildMediaInfo(application, userDataStore.getUserData(), isLive),
                playbackItem.watched.progress.let { if (it.finished) 0L else it.seconds * 1000L },
            )
        }
    }

    /** Loads [mediaInfo] on the current session's receiver from [positionMs]. */
    fun loadMedia(mediaInfo: MediaInfo, positionMs: Long) {
        // When there is no session, nothing more is reported, so after startCast the last result
        // stays PLAYBACK_DESCRIPTOR_FETCHED.
        val session = sessionManager()?.currentCastSession
        val client = session?.remoteMediaClient
        // With no receiver connected there is nothing to load: the video plays on the device.
        if (session == null || client == null) return
        viewModelScope.launch {
            results.value = CastResult.StateChanged(CastResult.State.REMOTE_MEDIA_LOADING)
            try {
                // The callback is registered before load is called, and REMOTE_MEDIA_LOADED is
                // posted only once ConnectionWaiter resumes the continuation.
                suspendCancellableCoroutine { cont ->
                    client.registerCallback(ConnectionWaiter(session, client, cont))
                    client.load(
                        MediaLoadRequestData.Builder()
                            .setMediaInfo(mediaInfo)
                            .setAutoplay(true)
                            .setCurrentTime(positionMs)
                            .build()
                    )
                }
                results.value = CastResult.MediaStatus(CastResult.State.REMOTE_MEDIA_LOADED)
            } catch (e: Throwable) {
                // Any throwable from registering, loading or waiting is logged and reported as an
                // Error that wraps it.
                Logger.error(e)
                results.value = CastResult.Error(ApiResult.Failure<Unit>(reason = e))
            }
        }
    }

    override fun onCleared() {
        // Looked up the same way as in initialize, so the listener is removed from the same
        // manager it was added to.
        sessionManager()?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        super.onCleared()
    }
}
