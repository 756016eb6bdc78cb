/*
 * Hosts a video player session from the plugin loader, lays its views into a root frame and drives
 * playback from view-model LiveData. onViewCreated creates the session, registers this fragment as
 * its listener and stacks the player, controls, ad views and a feature overlay container. After a
 * cellular-data check, it observes errors, playback items and content lists, and builds the helper
 * features (progress reporting, binge, up next, on-air, still-watching, pause ads). Each playback
 * item goes through play(), which picks a start position, publishes ad and consent values,
 * resolves templated URLs and hands media to the player and ad plugins. Back press, dialog
 * dismissal, view destruction, stream end and next-item selection all end in triggerPlaybackEnded,
 * which runs at most once per view.
 */
package tv.accedo.one.app.playback

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import app.api.ApiResult
import app.binding.BindingContexts
import app.user3.ConfigRepository
import consent.ConsentManagementFactory
import consent.isPersonalizedAdsAllowed
import app.ui.binding.RootFrameBinding
import tv.accedo.one.app.dialogs.OneDialogFragment
import app.extensions.addBackPressedCallback
import app.extensions.describeMarkers as formatMarkers
import app.extensions.describeStreams as formatPlaybackInfo
import app.extensions.describeTracks as formatTracks
import app.extensions.showChildErrorDialog as showDialog
import app.extensions.buildAdbCommands as toDemoAppIntent
import app.extensions.buildSamplesJson as toExoListJson
import app.device.FeatureFlags
import javax.inject.Provider
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.logging.Logger
import playback.BasePlaybackFragment
import playback.PlaybackArgs
import app.playback.PlaybackOverCellular
import app.playback.VideoPlayerViewModel
import app.playback.isFullyWatched
import app.playback.toVideoAdsItem as toAdMetadata
import app.playback.watchedPositionMillis
import app.playback.resumePositionMillis as watchlistPositionMillis
import app.plugins.PluginLoader
import app.user2.SettingsStore
import tv.accedo.one.app.playback.features.BingeWatchingController
import tv.accedo.one.app.playback.features.KeyPressToaster
import tv.accedo.one.app.playback.features.OnAir
import tv.accedo.one.app.playback.features.PauseScreenAds
import tv.accedo.one.app.playback.features.PlaybackFlow
import tv.accedo.one.app.playback.features.ProgressReporter
import tv.accedo.one.app.playback.features.StillWatching
import tv.accedo.one.app.playback.features.StillWatchingController
import tv.accedo.one.app.playback.features.UpNext
import tv.accedo.one.app.playback.features.WatchNext
import tv.accedo.one.app.programlist.ProgramListViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.AdvertisementVastVmap
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.player.PlaybackProgress
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import app.util.ignore
import app.util.isInPictureInPictureModeCompat
import app.util.isTvDevice
import app.util.buildPlaybackAnalytics as playerAnalyticsData
import app.util.relaunchActivityForPip
import util.toFlagString
import app.util.resolveKeyPath
import androidx.lifecycle.map
import tv.accedo.one.core.model.content.PlaybackDescriptor.PlaybackInfo.Companion.isServerSideAdInsertion
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

/**
 * Hilt fills the lateinit fields below, so they must not be read before the fragment is attached.
 * Player callbacks arrive here through the PlayerListener interface once onViewCreated registers
 * the fragment.
 */
@AndroidEntryPoint(BasePlaybackFragment::class)
class VideoPlayerFragment : Hilt_VideoPlayerFragment(), VideoPlayer.PlayerListener {
    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var preferencesDataStore: SettingsStore

    @Inject
    lateinit var pluginFactory: PluginLoader

    @Inject
    lateinit var consentManagementFactory: ConsentManagementFactory

    /**
     * Wrapped in a Provider, so the DownloadManager is only obtained when playbackOverCellular is
     * first built.
     */
    @Inject
    lateinit var downloadManager: Provider<DownloadManager>

    /**
     * Built on first use. When the factory returns null, consent-derived values in play() fall
     * back to empty strings and the session is created with a null consent state.
     */
    private val consentManagement: ConsentManagementPlugin? by lazy { consentManagementFactory.create() }

    /**
     * Both view models are scoped to this fragment through viewModels(), so they live as long as
     * the fragment, not the activity.
     */
    internal val viewModel: VideoPlayerViewModel by viewModels()
    private val programListViewModel: ProgramListViewModel by viewModels()
    /**
     * Navigation arguments supply the content id, type, extras and an optional start position used
     * by onViewCreated and play().
     */
    private val args: PlaybackArgs by navArgs()

    /**
     * Set in onCreateView. Its container is where onViewCreated stacks the player, controls, ad
     * and feature views.
     */
    private var binding: RootFrameBinding? = null

    /**
     * Null until onViewCreated and stays null if the loader returns no session, in which case the
     * null-checked calls in the callbacks below do nothing.
     */
    private var player: PluginLoader.VideoPlayerSession? = null
    /**
     * Null until the first onStop outside picture-in-picture. onStart restarts the player only
     * when this is true.
     */
    private var wasPlaying: Boolean? = null

    private var playbackFlow: PlaybackFlow? = null

    /**
     * Reassigned during setup: first built with the configured beacon interval for watch history
     * and watch next, then kept in playbackWatchHistoryProgress and replaced by a default instance
     * for binge, up next and on-air.
     */
    private var playbackProgress: PlaybackProgress? = null
    private var playbackWatchHistoryProgress: PlaybackProgress? = null
    private var playbackActionReceiver: MediaControlReceiver? = null

    private var watchHistory: ProgressReporter? = null
    private var watchNext: WatchNext? = null
    private var bingeWatching: BingeWatchingController? = null
    private var onAir: OnAir? = null
    private var upNext: UpNext? = null
    private var stillWatching: StillWatching? = null
    private var stillWatchingLive: StillWatchingController? = null
    private var pauseScreenAds: PauseScreenAds? = null
    private var keyEventVisualiser: KeyPressToaster? = null
    private var playbackFeatureContainer: FrameLayout? = null

    /**
     * Reset in onViewCreated and set by triggerPlaybackEnded, so the end-of-playback teardown runs
     * once per view even when several exits fire.
     */
    private var wasPlaybackEndedDispatched = false

    /**
     * Lazy because it needs requireContext() and args, which are usable only once attached. Its
     * first read is in the Main coroutine started in onViewCreated.
     */
    private val playbackOverCellular by lazy {
        PlaybackOverCellular(requireContext(), this, configRepository, preferencesDataStore, downloadManager.get(), args.contentId())
    }

    /**
     * Called with the session after the listener is registered and before its views are added.
     */
    var onPlayerReady: ((PluginLoader.VideoPlayerSession) -> Unit)? = null
    var onPlaybackReady: ((PluginLoader.VideoPlayerSession, PlaybackItem) -> Unit)? = null
    /**
     * Receives an error code and a message as strings; both are empty when the failure carries
     * none.
     */
    var onError: ((String, String) -> Unit)? = null
    /**
     * Receives the next item's id and type when playback moves on, or two nulls for a plain end.
     */
    var onPlaybackEnded: ((String?, String?) -> Unit)? = null

    /**
     * Handles a failure from the view model or player. It leaves picture-in-picture so the dialog
     * is visible, closes the live still-watching modal, tracks the error, shows the dialog when
     * possible and always notifies onError. A null result still tracks and notifies, with a null
     * error message and empty strings.
     */
    internal fun handleError(result: ApiResult.Failure<*>?) {
        if (isInPictureInPictureModeCompat) {
            activity?.relaunchActivityForPip()
        }

        // If displaying the Still Watching modal, close it when switching to the playback error dialog
        stillWatchingLive?.stop()

        // Only the device-concurrency failure pauses the player here; other codes do not change
        // the player in this method.
        if (result?.errorCode === NetworkErrorCodes.DEVICE_CONCURRENCY) {
            player?.videoPlayer?.pause()
        }

        // The analytics context carries the item being played plus a player.errorMessage entry
        // taken from the failure's reason.
        val analyticsContext = GlobalBindingContext.current
            .withElement(viewModel.playbackItem.value?.let { it.getContentItemPlayed() })
            .withElement(
                BindingContexts.createDictionary(
                    "player", mapOf(
                        "errorMessage" to result?.reason?.message
                    )
                )
            )
        analytics.track("playback.error", analyticsContext)

        val activity = activity
        // The dialog coroutine is started only while the activity is alive and the fragment state
        // is not yet saved; otherwise only a log line is written.
        if (activity != null && !activity.isDestroyed && !isStateSaved) {
            lifecycleScope.launch {
                HandleErrorCoroutine(result, this@VideoPlayerFragment).run()
            }
        } else {
            Logger.info("Activity is destroyed, or Fragment state is saved. Skipping to display the error dialog.")
        }

        // Runs whether or not the dialog was shown, so the host hears about every error.
        onError?.invoke(result?.errorCode?.toString() ?: "", result?.reason?.message ?: "")
    }

    /**
     * Runs on the main thread in lifecycleScope, so it is cancelled with the fragment. It returns
     * at once when the fragment has no context or no player session. Each LiveData emission of a
     * playback item calls it again.
     */
    internal fun play(item: PlaybackItem): Job = lifecycleScope.launch(Dispatchers.Main) {
        val context = context ?: return@launch
        val player = player ?: return@launch
        val contentItem = item.getContentItemPlayed()
        val contentContext = GlobalBindingContext.withElement(contentItem)

        // Two stored positions compete as the resume point: the watch-history one from the item
        // and the watchlist one resolved from config.
        val watchHistoryPositionInMillis = item.watched.watchedPositionMillis()
        val watchlistPositionInMillis = watchlistPositionMillis(requireContext(), configRepository.getS3Config(), contentContext)
        val isLiveStream = contentItem.isLive || item.playbackInfo.videoStreams.any { it.live }

        // don't restart live streams
        val restartAt = if (FeatureFlags.playerRestartPlayback || isLiveStream) {
            0L
        } else {
            // An explicit non-negative start argument wins; otherwise the later of the two stored
            // positions is used. Example: argument -1, history 120000, watchlist 90000 gives
            // 120000; argument 0 starts from the beginning. Live streams and the restart flag
            // always start at 0.
            if (args.startPosition() >= 0L) args.startPosition() else max(watchHistoryPositionInMillis, watchlistPositionInMillis)
        }

        // Analytics learns the player, item and start position before the playback.requested event
        // below.
        analytics.setPlayer(activity, player, contentItem, restartAt)

        // Suspends until adTrackInfo has a value, so play() waits for the
        // requestAdvertisingTrackInfo call made in onViewCreated.
        val advertisingInfo = viewModel.adTrackInfo.asFlow().first()
        val consentState = consentManagement?.consentState?.value

        // Writes ad-id and privacy values into the app dictionary. rdid is blank when ad tracking
        // is limited, npa is the flag of "personalized ads not allowed" or blank without consent,
        // and us_privacy is the CCPA string or blank. This happens before evaluatePlaybackUrl, so
        // templated URLs evaluated below see these values.
        GlobalBindingContext.update(
            BindingContexts.createDictionary(
                "app",
                mapOf(
                    Pair("idtype", advertisingInfo.adIdType),
                    Pair("is_lat", advertisingInfo.limitAdTracking.toFlagString()),
                    Pair("rdid", if (!advertisingInfo.limitAdTracking) advertisingInfo.adId else ""),
                    Pair("npa", consentState?.let { (!it.isPersonalizedAdsAllowed()).toFlagString() } ?: ""),
                    Pair("us_privacy", consentState?.ccpa ?: ""),
                )
            )
        )

        // Resolves templated stream and VAST/VMAP URLs. The resolved copy goes to the player and
        // ads, while the original item is still used for onPlaybackReady, ad metadata and markers.
        val evaluatedPlaybackInfo = evaluatePlaybackUrl(item.playbackInfo)
        val playbackItem = item.copy(playbackDescriptor = item.playbackDescriptor.copy(playbackInfo = evaluatedPlaybackInfo))
        val adMetadata = item.toAdMetadata(restartAt)
        // Server-side ad insertion decides which of the two branches below loads the media.
        val isSsaiUsed = evaluatedPlaybackInfo.advertisements.isServerSideAdInsertion()

        // The host gets the original item, not the copy with evaluated URLs.
        onPlaybackReady?.invoke(player, item)

        analytics.track("playback.requested", contentContext.withContext(player.playerAnalyticsData(configRepository.getS3Config())))

        val videoStream: VideoStream?
        if (!isSsaiUsed || player.videoAds.isEmpty()) {
            // Without server-side ads, or with no ad plugins, the player loads the media first.
            // Client-side ad plugins then get the ad id and cue points from the loaded stream's
            // extras, or empty values when the stream has none.
            player.videoPlayer.setMedia(playbackItem, true, restartAt, adMetadata)
            videoStream = player.videoPlayer.videoStream
            // client side ads get the ad id and cue points of the stream
            player.videoAds.forEach { ads ->
                ads.setMediaMetadata(
                    playbackItem,
                    adMetadata.copy(
                        adId = videoStream?.extras?.adId ?: "",
                        adCuePoints = videoStream?.extras?.adCuePoints ?: emptyList(),
                    ),
                )
            }
        } else {
            // With server-side ads and at least one ad plugin, only the ad plugins get the
            // metadata here; setMedia is not called in this branch. The stream is read from the
            // player afterwards.
            player.videoAds.forEach { ads ->
                ads.setMediaMetadata(playbackItem, adMetadata)
            }
            videoStream = player.videoPlayer.videoStream
        }

        // On TV devices, play-next data is fetched unless the stream is known to be live. The
        // result arrives through the contentList observer and setupPlayNext.
        if (context.isTvDevice && (videoStream == null || !videoStream.live)) {
            viewModel.fetchPlayNext()
        }

        // Progress-based features start only after the media has been handed over.
        watchHistory?.observeProgress()
        watchNext?.launch()

        if (isLiveStream) {
            stillWatchingLive?.startMonitoring()
            Logger.info("Live stream detected. Still watching feature is enabled.")
        }

        val playerView = player.videoPlayerControls
        if (playerView != null) {
            // Trick play stays on unless the stream's player features set it to false; a missing
            // stream or missing features leaves it enabled.
            playerView.setTrickPlayEnabled(videoStream == null || videoStream.playerFeatures?.trickPlay != false)
        }

        // Everything below is debug logging behind a feature flag. It waits 5 seconds, and because
        // it is in lifecycleScope it is dropped if the fragment's lifecycle ends first.
        if (!FeatureFlags.streamDetailLogs) {
            return@launch
        }
        delay(5000L)

        val appNameKey = if ("app.name".contains("{{")) GlobalBindingContext.evaluate("app.name") else "app.name"
        // The dotted key is split into a path into the global variables; a missing or non-string
        // value gives "unknown".
        val appName = GlobalBindingContext.current.variables.resolveKeyPath(appNameKey.split(".")) as? String ?: "unknown"
        val appVersionKey = if ("app.internalVersion".contains("{{")) GlobalBindingContext.evaluate("app.internalVersion") else "app.internalVersion"
        val appVersion = GlobalBindingContext.current.variables.resolveKeyPath(appVersionKey.split(".")) as? String ?: "unknown"
        val header = "${contentItem.title} ($appName v$appVersion, ${player.videoPlayer.name} v${player.videoPlayer.version})\n"
        evaluatedPlaybackInfo.formatPlaybackInfo()?.let { Logger.debug("${header}Playback info:\n$it") }
        item.markers.formatMarkers()?.let { Logger.debug("${header}Playback markers:\n$it") }
        // track type 1: audio
        player.formatTracks(1)?.let { Logger.debug("${header}Audio tracks:\n$it") }
        // track type 3: text
        player.formatTracks(3)?.let { Logger.debug("${header}Text tracks:\n$it") }
        // Each formatter returns null when it has nothing to show, and then no line is logged.
        evaluatedPlaybackInfo.toDemoAppIntent()?.let { Logger.debug("${header}AndroidX Media (ExoPlayer) Demo App intent:\n$it") }
        evaluatedPlaybackInfo.toExoListJson(contentItem.title)?.let { Logger.debug("${header}AndroidX Media (ExoPlayer) Demo App media.exolist.json block:\n$it") }
    }

    /**
     * Called on every contentList emission. The meta type picks the feature: "BINGE" starts binge
     * progress observation, "UP_NEXT" launches up next, and any other or null type does nothing.
     */
    internal fun setupPlayNext() {
        val meta = viewModel.meta.value

        when (meta?.type) {
            "BINGE" -> bingeWatching?.observeProgress()
            "UP_NEXT" -> upNext?.launch()
        }
    }

    /**
     * Evaluates each stream URL, and only VAST/VMAP advertisement URLs, through the global binding
     * context. Other advertisement types and all list orders stay as they are.
     */
    private fun evaluatePlaybackUrl(playbackInfo: PlaybackDescriptor.PlaybackInfo): PlaybackDescriptor.PlaybackInfo {
        return playbackInfo.copy(
            videoStreams = playbackInfo.videoStreams.toMutableList().map {
                it.copy(url = GlobalBindingContext.evaluate(it.url))
            }.toList(),
            advertisements = playbackInfo.advertisements.toMutableList().map {
                if (it is AdvertisementVastVmap) {
                    it.copy(url = GlobalBindingContext.evaluate(it.url))
                } else {
                    it
                }
            }.toList(),
        )
    }

    /**
     * Dismissing any OneDialogFragment, such as the error dialog, ends playback.
     */
    override fun onAttachFragment(fragment: Fragment) {
        // Any OneDialogFragment child gets a dismiss listener, so closing it ends playback once
        // through triggerPlaybackEnded.
        if (fragment is OneDialogFragment) {
            fragment.setDismissListener {
                triggerPlaybackEnded()
            }
        }
    }

    /**
     * Keeps the binding so onViewCreated can stack views into its container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = RootFrameBinding.inflate(inflater, container, false)
        .also { binding = it }.root

    override fun onDestroyView() {
        // Ends playback before the view goes. The once-only flag keeps this from repeating an
        // earlier end.
        triggerPlaybackEnded()
        super.onDestroyView()
    }

    /**
     * Called when the DRM session expires. It downloads the playback descriptor again for a fresh
     * token and passes it to the player on the main thread with the same attempt count. If the
     * session is gone by the time the descriptor arrives, nothing happens.
     */
    override fun onDrmSessionExpired(contentItem: ContentItem, attempt: Int) {
        Logger.info("Expired DRM session. Try to get a new token by downloading playback descriptor again.")
        viewModel.fetchPlaybackDescriptor(contentItem) { playbackDescriptor ->
            val videoPlayer = player?.videoPlayer ?: return@fetchPlaybackDescriptor
            Logger.info("New token is ready to use.")
            lifecycleScope.launch(Dispatchers.Main) {
                videoPlayer.handlePlaybackDescriptor(playbackDescriptor, contentItem, attempt)
            }
        }
    }

    /**
     * In picture-in-picture, the controls and feature overlays are hidden so only video shows;
     * leaving restores them.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        if (isInPictureInPictureMode) {
            player?.videoPlayerControls?.hide()
            playbackFeatureContainer?.visibility = View.INVISIBLE
        } else {
            player?.videoPlayerControls?.show()
            playbackFeatureContainer?.visibility = View.VISIBLE
        }

        // pause when PiP was left while the fragment is only created
        if (!isInPictureInPictureModeCompat && lifecycle.currentState == Lifecycle.State.CREATED) {
            player?.videoPlayer?.pause()
        }
    }

    /**
     * A player exception is logged and turned into a failure with code OTHER and the exception's
     * message, so it goes through the same dialog and onError path as network errors.
     */
    override fun onPlayerError(error: Exception) {
        Logger.error(error)
        handleError(error?.let {
            ApiResult.Failure<Unit>(
                NetworkErrorCodes.OTHER,
                Throwable(it.message)
            )
        })
    }

    /**
     * @param playWhenReady whether the player proceeds when ready
     * @param playbackState the current playback state
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // prevent turning off the screen when playback is not actively playing
        lifecycleScope.launch(Dispatchers.Main) {
            // The screen stays on only while playWhenReady is true and the state is one of the
            // three listed codes; the view update is posted to the main thread.
            player?.videoPlayer?.view?.keepScreenOn =
                playWhenReady && playbackState in listOf(3, 2, 7)
        }
        // state 4: playback ended
        if (playbackState == 4) {
            // ignore if binge watching is visible
            if (bingeWatching?.isOverlayAttached() == true) return

            // Order matters: an attached binge overlay ignores the end, an allowed binge with
            // BINGE meta shows the overlay, and an enabled up next handles the end itself. Only
            // when none of these apply does playback end here.
            if (bingeWatching?.isBingeAllowed() == true &&
                viewModel.meta.value?.type == "BINGE"
            ) {
                // don't end playback if binge watching is possible
                bingeWatching?.showOverlay()
                return
            }
            if (upNext?.isEnabled == true) return
            triggerPlaybackEnded()
        }
    }

    /**
     * Restarts only a player that onStop paused while it was playing, so a user pause is not
     * undone.
     */
    override fun onStart() {
        super.onStart()
        player?.videoPlayer?.let { player ->
            // re-start media immediately
            if (wasPlaying == true && !player.isPlaying) {
                player.start()
            }
        }
    }

    /**
     * Outside picture-in-picture, records whether the player was playing and pauses it. In
     * picture-in-picture, playback continues while stopped.
     */
    override fun onStop() {
        super.onStop()
        player?.videoPlayer?.let { player ->
            if (!isInPictureInPictureModeCompat) {
                // pause media immediately
                wasPlaying = player.isPlaying
                player.pause()
            }
        }
    }

    /**
     * Builds the player page. Without a session it reports NO_PLAYER and returns, so no views,
     * observers or features are set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        player = pluginFactory.createVideoPlayerSession(
            requireContext(),
            consentManagement?.consentState?.value,
        )
        if (player == null) {
            Logger.warn("No player defined in runtime config. Closing player page.")
            onError?.invoke(ERROR_CODE_NO_PLAYER, "No player defined in runtime config. Closing player page.")
            return
        }

        // Tied to the view lifecycle, so the back callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addBackPressedCallback(viewLifecycleOwner) {
            onBackPressed()
        }

        requireNotNull(player).let { player ->
            player.videoPlayer.let { videoPlayer ->
                videoPlayer.removeListener(this)
                videoPlayer.addListener(this)
            }

            // A new view may end playback again, so the once-only flag is reset here.
            wasPlaybackEndedDispatched = false

            onPlayerReady?.invoke(player)

            val binding = binding
            if (binding != null) {
                with(binding.container) {
                    // show the player View from attached video player instance
                    addView(player.videoPlayer.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    // When the player object is also its controls, no separate controls view is
                    // added.
                    if (player.videoPlayer != player.videoPlayerControls) {
                        // add the controls view when it is not the player itself
                        player.videoPlayerControls?.getView()?.let {
                            addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        }
                    }
                    player.videoAds.map {
                        it.view
                    }.filterNotNull().forEach {
                        addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }

                    // create dedicated container for the playback feature components like play next, watchlist handling etc.
                    // so they're always shown above the Video Player instance and its side instances
                    playbackFeatureContainer = FrameLayout(context).also {
                        addView(it, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }

                    // All observers and features are set up only after the cellular check passes.
                    // If playback is not allowed, the error is shown and setup stops, so setVideo
                    // is never called and nothing plays.
                    lifecycleScope.launch(Dispatchers.Main) onCellularResultLaunch@{
                        // the check is made here, on Main: it observes the fragment's lifecycle
                        val check = playbackOverCellular
                        // The check runs on the Default dispatcher and its result comes back on
                        // Main.
                        val isAllowed = withContext(Dispatchers.Default) {
                            check.isPlaybackAllowed()
                        }
                        if (!isAllowed) {
                            showOverCellularError()
                            return@onCellularResultLaunch
                        }

                        // Later changes to the cellular permission still show the error when it
                        // becomes false.
                        with(playbackOverCellular.playOverCellular.map { allowed -> !allowed }) {
                            observe(viewLifecycleOwner) { show ->
                                if (show == true) showOverCellularError()
                            }
                        }

                        with(viewModel.error) {
                            observe(viewLifecycleOwner) { result ->
                                handleError(result)
                            }
                        }

                        // Each playback item emitted by the view model starts playback through
                        // play().
                        with(viewModel.playbackItem) {
                            observe(viewLifecycleOwner) { playbackItem ->
                                play(playbackItem)
                            }
                        }

                        with(viewModel.contentList) {
                            observe(viewLifecycleOwner) {
                                setupPlayNext()
                            }
                        }

                        // The observers above are registered before the video is requested, so its
                        // first result is not missed. The ad-tracking request feeds the value
                        // play() waits for.
                        viewModel.setVideo(args.contentId(), args.type(), args.extras())
                        viewModel.requestAdvertisingTrackInfo()

                        playbackActionReceiver = MediaControlReceiver(player.videoPlayer)

                        playbackFlow = PlaybackFlow(this@VideoPlayerFragment, viewModel, player)

                        // This tracker uses the configured beacon interval and drives watch
                        // history and watch next.
                        playbackProgress = PlaybackProgress(player, configRepository.getConfig().featureConfig.playback.beaconIntervalMillis)
                        watchHistory = ProgressReporter(configRepository, viewLifecycleOwner, viewModel, requireNotNull(playbackProgress))
                        watchNext = WatchNext(configRepository, viewLifecycleOwner, viewModel, requireNotNull(playbackProgress))

                        playbackWatchHistoryProgress = playbackProgress

                        // A second tracker, with the default interval, drives binge, up next and
                        // on-air.
                        playbackProgress = PlaybackProgress(player)
                        // A binge action plays the next item under the "binge" container and
                        // passes on whether the user chose it.
                        bingeWatching = BingeWatchingController(configRepository, preferencesDataStore, viewModel, playbackFeatureContainer!!, requireNotNull(playbackProgress)).also {
                            it.setActionListener { item, fromUser ->
                                playNextItem("binge", item, fromUser)
                            }
                        }
                        upNext = UpNext(configRepository, viewLifecycleOwner, preferencesDataStore, viewModel, playbackFeatureContainer!!, requireNotNull(playbackProgress)).also {
                            // Up next always reports the next item as chosen by the user.
                            it.onPlayNext = { item, _ ->
                                playNextItem("up_next", item, true)
                            }
                        }

                        // When the on-air program changes, analytics is re-pointed to the new
                        // program at the current player position.
                        onAir = OnAir(configRepository, viewLifecycleOwner, viewModel, programListViewModel, requireNotNull(playbackProgress)).also { air ->
                            air.onProgramChange = { _, program ->
                                analytics.setPlayer(activity, player, program, player.videoPlayer.currentPosition.toLong())
                            }
                        }

                        stillWatching = StillWatching(configRepository, this@VideoPlayerFragment)
                        // When the live still-watching prompt expires, playback ends with no next
                        // item.
                        stillWatchingLive = StillWatchingController(configRepository, this@VideoPlayerFragment).also {
                            it.onExpired = {
                                triggerPlaybackEnded()
                            }
                        }

                        // The pause-screen ads get the root container, the one the with block
                        // receives.
                        pauseScreenAds = PauseScreenAds(viewLifecycleOwner, viewModel, player, this@with)

                        keyEventVisualiser = KeyPressToaster(view.context)
                    }
                }
            }
        }
    }

    /**
     * A back press tracks a stop event and ends playback.
     */
    private fun onBackPressed() {
        runBlocking {
            dispatchPlaybackStop()
        }
    }

    /**
     * The stop event is tracked only when a playback item exists, but playback is ended in every
     * case.
     */
    private fun dispatchPlaybackStop() {
        viewModel.playbackItem.run {
            this.value?.let { it.getContentItemPlayed() }?.let { contentItem ->
                val analyticsContext = GlobalBindingContext.current
                    .withElement(contentItem)
                    .withContext(
                        player?.playerAnalyticsData(configRepository.getS3Config()),
                    )
                analytics.track("playback.stop", analyticsContext)
            }
            triggerPlaybackEnded()
        }
    }

    /**
     * Switches to a next item. It tracks completion when the current item counts as fully watched
     * by its markers, rewrites the action dictionary for analytics, and then ends playback with or
     * without the next item's id and type.
     */
    internal fun playNextItem(container: String, item: ContentItem, fromUser: Boolean) {
        val playbackItem = viewModel.playbackItem.value
        val contentItemPlayed = playbackItem?.let { it.getContentItemPlayed() }

        val analyticsContext = GlobalBindingContext.withElement(contentItemPlayed)

        if (player.isFullyWatched(playbackItem?.markers)) {
            player?.let { player ->
                analytics.track(
                    "playback.complete",
                    analyticsContext.withContext(
                        player.playerAnalyticsData(configRepository.getS3Config()),
                    )
                )
            }
        }

        // clear the previous action before setting the new one
        GlobalBindingContext.update(
            BindingContexts.createDictionary(
                "action",
                mapOf(
                    Pair("page", null),
                    Pair("container", null)
                )
            )
        )

        // The container id is the feature name passed in ("binge" or "up_next"), and the feed is
        // the view model's list of items already played next. The title uses the show title,
        // falling back to the item title.
        GlobalBindingContext.update(
            BindingContexts.createDictionary(
                "action",
                mapOf(
                    Pair(
                        "screen",
                        mapOf(
                            Pair("type", "player"),
                            Pair(
                                "title",
                                analyticsContext.resolve("{{item.tvShow.title | default: item.title}}")
                            )
                        )
                    ),
                    Pair("page", null),
                    Pair(
                        "container",
                        mapOf(
                            Pair("id", container),
                            Pair("feed", viewModel.playedNextRefs)
                        )
                    ),
                    Pair("item", item),
                    Pair("isHomePage", false),
                    Pair("fromUser", fromUser)
                )
            )
        )

        // Without a StillWatching helper, playback moves straight to the next item. When the
        // helper says not to continue, playback ends without a next item so the host does not
        // start it.
        lifecycleScope.launch(Dispatchers.Main) {
            if (stillWatching == null) {
                return@launch triggerPlaybackEnded(item.id, item.type)
            }
            if (!stillWatching!!.isAllowedToContinue()) {
                triggerPlaybackEnded()
            } else {
                triggerPlaybackEnded(item.id, item.type)
            }
        }
    }

    /*
     * Shows the error that playback over the cellular network is not allowed and pauses the video.
     */
    internal fun showOverCellularError() {
        // switch to playback UI if in PiP
        if (isInPictureInPictureModeCompat) {
            // Leaves picture-in-picture so the dialog can be seen.
            activity?.relaunchActivityForPip()
        }

        // dispatch error dialog
        if (activity != null && !activity!!.isDestroyed && !isStateSaved) {
            // The dialog is shown only while the activity is alive and the state is not yet saved;
            // the still-watching modal is closed only in that case.
            showDialog(
                ERROR_VIDEO_OVER_CELLULAR_TITLE,
                ERROR_VIDEO_OVER_CELLULAR_MESSAGE,
            )

            stillWatchingLive?.stop()
        }

        // finally, pause video
        binding?.container?.post {
            // The pause is posted to the container, so it runs after the current main-thread work,
            // whether or not the dialog was shown.
            player?.videoPlayer?.pause()
        }
    }

    /**
     * Key handling forwarded from outside; returns true when a view consumed the event. The
     * toaster, binge and up next see every key. Left or right while up next is visible cancels its
     * countdown, and a visible up next or binge overlay blocks keys from the player.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keyEventVisualiser?.onKeyEvent(event)

        // MODAL action keys must have priority
        bingeWatching?.onKeyEvent(event)
        upNext?.onKeyEvent(event)

        if (upNext?.isAvailable == true && upNext?.isVisible == true &&
            (
                event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                )
        ) {
            upNext?.cancelCountdownCounter()
        }

        // key events are not passed to the player while a modal is visible
        if (upNext?.isVisible == true) {
            return false
        }

        if (bingeWatching?.isOverlayAttached() == true) {
            return false
        }

        // Elvis binds tighter than ||, so the controls view is tried first and the player view
        // gets the key only when the controls did not consume it. Missing views count as false.
        return player?.videoPlayerControls?.getView()?.let { view ->
            view.dispatchKeyEvent(event)
        } ?: false || player?.videoPlayer?.view?.let { view ->
            view.dispatchKeyEvent(event)
        } ?: false
    }

    /**
     * Runs in GlobalScope on Main, so the teardown still finishes when called from onDestroyView
     * after the lifecycle scope is cancelled. The flag is checked and set on Main, so only the
     * first call does the work.
     */
    fun triggerPlaybackEnded(nextItemId: String? = null, nextItemType: String? = null) {
        GlobalScope.launch(Dispatchers.Main) {
            if (!wasPlaybackEndedDispatched) {
                wasPlaybackEndedDispatched = true

                // Suspends in analytics.awaitForIdle with a 1000 ms argument before the media and
                // analytics player are torn down.
                analytics.awaitForIdle(1000L)

                // The media session is deactivated before it is released, then the player's media
                // is cleared.
                player?.videoPlayer?.mediaSession?.isActive = false
                player?.videoPlayer?.mediaSession?.release()
                player?.videoPlayer?.clearMedia()

                analytics.setPlayer(null, null, null)

                // The host gets the next item's id and type, or nulls when playback just ends.
                onPlaybackEnded?.invoke(nextItemId, nextItemType)
                stillWatchingLive?.stop()
            }
        }.ignore()
    }

    /**
     * NO_PLAYER is the code passed to onError when no session exists. The title and message
     * strings are keys passed to the error dialog.
     */
    companion object {
        const val ERROR_CODE_NO_PLAYER = "NO_PLAYER"
        const val ERROR_CODE_PLAYBACK_RESTART_REQUIRED_AFTER_AUTHENTICATION = "PLAYBACK_RESTART_REQUIRED_AFTER_AUTHENTICATION"

        const val ERROR_GENERIC_TITLE = "error.generic.title"
        const val ERROR_GENERIC_MESSAGE = "error.generic.message"
        const val ERROR_VIDEO_OVER_CELLULAR_TITLE = "error.videoOverCellular.title"
        const val ERROR_VIDEO_OVER_CELLULAR_MESSAGE = "error.videoOverCellular.message"
    }
}
