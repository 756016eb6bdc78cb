/*
 * Hosts video playback in an activity whose navigation graph opens straight at the player
 * destination. Callbacks on the attached player fragment are wired to casting, a playback
 * notification service, picture-in-picture and the system-bar auto-hider. Intent extras carry a
 * parcelable PlaybackExtras: onCreate reads it, closes on a missing or empty id, and passes it as
 * the graph's start arguments. Autoplay and new intents both route through switchPlayback, which
 * also rewrites the activity's own intent so later comparisons and restarts see the current item.
 * A companion-held flag mirrors picture-in-picture state for code outside the activity.
 */
package tv.accedo.one.app.playback

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import app.cast.CastMenuController
import app.cast.HasCastViewModel
import app.cast.buildMediaInfo
import app.user3.ConfigRepository
import tv.accedo.one.core.plugins.interfaces.PlayerControls
import app.ui.binding.MainContainerBinding
import app.extensions.showResourceErrorDialog
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import app.logging.Logger
import base.BaseActivity
import playback.PlaybackBundle
import app.playback.SystemBarsAutoHider
import app.playback.watchedPositionMillis
import tv.accedo.one.app.R
import tv.accedo.one.app.cast.CastViewModel
import tv.accedo.one.app.cast.ExpandedControlsActivity
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.resource.ResourceLoader
import app.user2.UserDataStore
import app.util.getDrawableSafe
import app.util.hasOfflineFeature
import app.util.hasTveAccount
import app.util.isInPictureInPictureModeCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import tv.accedo.one.app.playback.PlaybackNotificationService.Companion.bindToService
import tv.accedo.one.app.playback.PlaybackNotificationService.Companion.unbindFromService
import app.util.isTvDevice
import app.util.setTveOnClickListener
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

@AndroidEntryPoint(BaseActivity::class)
class VideoPlayerActivity : Hilt_VideoPlayerActivity(), HasCastViewModel, FragmentOnAttachListener,
    PlayerControls.ControlsListener {
    @Inject
    lateinit var configRepository: ConfigRepository
    @Inject
    lateinit var userDataStore: UserDataStore

    /**
     * Obtained through viewModels(), so the same instance survives configuration changes of this
     * activity.
     */
    override val castViewModel: CastViewModel by viewModels()

    /**
     * Created only on first use, which happens in onCreate and only when casting is enabled.
     */
    private val castMenu: CastMenuController by lazy {
        CastMenuController(this, castViewModel)
    }

    private val binding: MainContainerBinding by lazy {
        MainContainerBinding.inflate(layoutInflater)
    }

    /**
     * Looked up by tag and cast without a null check, so it must not be read before setContentView
     * has inflated the layout holding that fragment.
     */
    private val navHostFragment: NavHostFragment by lazy {
        supportFragmentManager.findFragmentByTag("NavHostFragment") as NavHostFragment
    }

    /**
     * Set and cleared only by the service connection below; it stays null on TV devices, where
     * binding is skipped, and until the connection completes, so every use goes through ?.
     */
    private var playbackNotificationService: PlaybackNotificationService? = null
    private var playbackWindow: SystemBarsAutoHider? = null
    private var pipWindow: PictureInPictureWindow? = null
    private var playerFragment: VideoPlayerFragment? = null
    /**
     * True from onPlaybackReady until an error or playback end; onStop reads it to decide whether
     * to close on TV.
     */
    private var isPlaybackReady: Boolean = false
    /**
     * Updated from onControllerVisibilityChanged; when true on TV the back key is handed to the
     * player instead of closing.
     */
    private var isShowingControls: Boolean = false

    private val playbackNotificationServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type yields null rather than throwing.
            playbackNotificationService =
                (service as? PlaybackNotificationService.ServiceBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            playbackNotificationService = null
        }
    }

    /**
     * Restarts the playback if the user is authenticated.
     * This is used to restart the playback after a user authentication.
     */
    private fun restartPlaybackIfUserAuthenticated() {
        // Restarting finishes this instance and starts a new one built from the current intent's
        // extras; the intent is kept current by switchPlayback, so the restart replays the item
        // now playing.
        if (!userDataStore.isLoggedIn()) {
            Logger.warning("User is not logged in. Skipping playback restart.")
            return
        }

        intent?.let {
            Helper.readPlaybackExtras(it)?.let { playbackExtras ->
                finish()
                startActivity(
                    Helper.createIntent(
                        this,
                        playbackExtras.videoId,
                        playbackExtras.itemType,
                        playbackExtras.itemSearchParams,
                    ),
                )
                Logger.info("Playback restart launched.")
                return
            }
        }

        Logger.warning("No playback extras found. Skipping playback restart.")
    }

    private fun switchPlayback(playbackExtras: PlaybackExtras) {
        // Writes the new extras into the activity intent first so onNewIntent comparisons and
        // restarts see them, then navigates with popUpTo inclusive plus single-top so the player
        // destination is replaced rather than stacked.
        Logger.info("Switching playback to $playbackExtras")
        intent.putExtras(PlaybackExtras.toExtrasBundle(playbackExtras))
        navHostFragment.navController.navigate(
            R.id.videoPlayerDestination,
            PlaybackExtras.toBundle(playbackExtras),
            NavOptions.Builder()
                .setPopUpTo(R.id.videoPlayerDestination, true)
                .setLaunchSingleTop(true)
                .build(),
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // On a back key-down this closes the player unless it is a TV with controls
                // showing; in that case, and for key-up, the event falls through to the player
                // fragment so it can use the key first.
                if (event.action == KeyEvent.ACTION_DOWN && (!isTvDevice || !isShowingControls)) {
                    super.onBackPressed()
                    return true
                }
            }
        }

        // The fragment gets first chance at every other key; only if it declines does normal
        // activity dispatch run.
        if (playerFragment?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)) {
            return true
        }

        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch reshows the system bars and restarts their hide timer before normal
        // dispatch.
        playbackWindow?.showAndScheduleHide()
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachFragment(fragmentManager: FragmentManager, fragment: Fragment) {
        // Each newly attached player fragment replaces the stored reference and gets its own set
        // of callbacks.
        if (fragment is VideoPlayerFragment) {
            playerFragment = fragment

            // Only the two listed codes act: "NO_PLAYER" closes the activity and the
            // authentication code restarts playback; any other code just clears the ready flag.
            fragment.onError = { code, _ ->
                isPlaybackReady = false
                when (code) {
                    "NO_PLAYER" -> finish()
                    "PLAYBACK_RESTART_REQUIRED_AFTER_AUTHENTICATION" -> restartPlaybackIfUserAuthenticated()
                }
            }

            // Registers for control visibility, copies the controls' hide timeout into the
            // auto-hider if one is given, then shows the bars and hands the player to the PIP
            // window.
            fragment.onPlayerReady = { player ->
                player.videoPlayerControls?.addListener(this)
                player.videoPlayerControls?.getHideTimeout()?.let {
                    playbackWindow?.setTimeoutMillis(it)
                }
                playbackWindow?.showAndScheduleHide()
                pipWindow?.attachPlayer(player)
            }

            fragment.onPlaybackReady = { player, playbackItem ->
                if (castViewModel.isCastEnabled()) {
                    // When casting is enabled the same item is loaded on the cast session starting
                    // at the saved watched position.
                    castViewModel.loadMedia(
                        playbackItem.buildMediaInfo(
                            this,
                            userDataStore.getUserData(),
                            player.videoPlayer.isLive,
                        ),
                        playbackItem.watched.watchedPositionMillis(),
                    )
                }

                playbackNotificationService?.attachPlayback(
                    player.videoPlayer,
                    playbackItem.getContentItemPlayed(),
                )
                isPlaybackReady = true

                val contentItemPlayed = playbackItem.getContentItemPlayed()
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtras(
                        PlaybackResultExtras.toBundle(
                            PlaybackResultExtras(
                                isTrailer = contentItemPlayed.isTrailer,
                                subtype = contentItemPlayed.subtype ?: "",
                                parentId = contentItemPlayed.parentId,
                                parentType = contentItemPlayed.parentType.lowercase(),
                            ),
                        ),
                    ),
                )
            }

            // Both autoplay values must be present to continue; for example ("abc", "EPISODE")
            // switches to PlaybackExtras("abc", "episode"), while a null in either finishes the
            // activity.
            fragment.onPlaybackEnded = { autoplayId, autoPlayItemType ->
                isPlaybackReady = false

                playbackNotificationService?.detachPlayback()
                pipWindow?.detachPlayer()

                if (autoplayId != null && autoPlayItemType != null) {
                    switchPlayback(PlaybackExtras(autoplayId, autoPlayItemType.lowercase()))
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * The route button needs casting enabled, an active cast and visible controls; the layout
     * follows the controls alone; the PIP button depends only on PIP availability, not on the
     * controls.
     */
    override fun onControllerVisibilityChanged(visible: Boolean) {
        isShowingControls = visible

        binding.routeButton.visibility =
            if (castViewModel.isCastEnabled() && castViewModel.isCasting() && isShowingControls) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding.linearLayout.visibility = if (isShowingControls) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding.imageView.visibility =
            if (pipWindow?.isAvailable() == true) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh instance starts outside picture-in-picture, so the shared flag is reset before
        // anything else reads it.
        isRunningInPictureInPictureMode = false
        val playbackExtras = Helper.readPlaybackExtras(intent)
        // A missing or unreadable extra and an empty id are treated alike: nothing is inflated and
        // the activity closes at once.
        if (playbackExtras == null || playbackExtras.videoId.isEmpty()) {
            Logger.warning("Video ID is empty, closing VideoPlayerActivity.")
            finish()
            return
        }

        setContentView(binding.root)

        // The banner view is disabled whenever the config reports the offline feature.
        binding.bannerView.isEnabled = !configRepository.getS3Config().hasOfflineFeature(this)

        playbackWindow = SystemBarsAutoHider(window)

        pipWindow = PictureInPictureWindow(configRepository, this)

        window.allowEnterTransitionOverlap = false
        window.allowReturnTransitionOverlap = false

        navHostFragment.allowEnterTransitionOverlap = false
        navHostFragment.allowReturnTransitionOverlap = false
        // The listener is added before setGraph so it also sees the first player fragment created
        // by the graph.
        navHostFragment.childFragmentManager.addFragmentOnAttachListener(this)

        // The playback extras become the start destination's arguments in the PlaybackBundle form.
        navHostFragment.navController.setGraph(
            navHostFragment.navController.navInflater.inflate(R.navigation.video_player_nav_graph),
            PlaybackExtras.toBundle(playbackExtras),
        )

        // With a TVE account the second image shows the provider logo evaluated from the global
        // binding context and opens the TVE action on click.
        if (configRepository.getS3Config().hasTveAccount()) {
            with(binding.secondImage) {
                ResourceLoader.loadImage(
                    this,
                    GlobalBindingContext.evaluate("{{tve.mvpd.logoUrl}}"),
                )
                this.setTveOnClickListener(configRepository.getS3Config(), GlobalBindingContext.current)
            }
        }

        if (castViewModel.isCastEnabled()) {
            castViewModel.initialize()
            // Results are observed with this activity as lifecycle owner; errors show a dialog, a
            // remotely loaded item hands playback to the expanded controls screen, and all other
            // results are ignored.
            castViewModel.castResults().observe(this) { result ->
                when (result) {
                    is CastViewModel.CastResult.Error -> {
                        showResourceErrorDialog(
                            configRepository,
                            result.error,
                        )
                    }

                    is CastViewModel.CastResult.MediaStatus -> {
                        if (result.state == CastViewModel.CastResult.State.REMOTE_MEDIA_LOADED) {
                            Logger.info("Remote media loaded, finishing the PlayerActivity.")
                            finish()
                            startActivity(Intent(this, ExpandedControlsActivity::class.java))
                        }
                    }

                    else -> {}
                }
            }
            castMenu.setMediaRouteButton(binding.routeButton)
        } else {
            binding.routeButton.visibility = View.GONE
        }

        // The PIP button is only shown and wired when the PIP window reports it is available.
        if (pipWindow?.isAvailable() == true) {
            binding.imageView.setImageDrawable(this.getDrawableSafe("picture_in_picture"))
            binding.imageView.setOnClickListener {
                pipWindow?.enter()
            }
            binding.imageView.visibility = View.VISIBLE
        } else {
            binding.imageView.visibility = View.GONE
        }

        // Binding is skipped on TV devices; onDestroy applies the same check so bind and unbind
        // stay paired.
        if (!this.isTvDevice) {
            bindToService(playbackNotificationServiceConnection)
        }
    }

    override fun onDestroy() {
        // Cleared so the shared flag does not report PIP after this instance is gone.
        isRunningInPictureInPictureMode = false
        if (!this.isTvDevice) {
            unbindFromService(playbackNotificationServiceConnection)
        }
        super.onDestroy()
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { newIntent ->
            Helper.readPlaybackExtras(newIntent)?.let {
                if (it.videoId.isEmpty()) {
                    Logger.debug("Video ID is empty when receiving new intent. Skipping new intent processing.")
                    return
                }
                // Data class equality compares id, type and search params, so a repeat of the same
                // request is ignored.
                if (Helper.readPlaybackExtras(getIntent()) == it) {
                    Logger.info("New playback intent does match with ongoing playback. Skipping new intent processing.")
                    return
                }
                playerFragment?.triggerPlaybackEnded(it.videoId, it.itemType)
            }
        }
    }

    /**
     * Lifecycle callback for when app enters or exits PIP mode.
     */
    @SuppressLint("MissingSuperCall")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isRunningInPictureInPictureMode = isInPictureInPictureMode

        // Leaving PIP while only CREATED finishes and removes the task; leaving it while STARTED
        // reshows the bars; entering PIP while STARTED only logs.
        if (!isInPictureInPictureMode && lifecycle.currentState == Lifecycle.State.CREATED) {
            finishAndRemoveTask()
            Logger.info("PIP window probably has been closed, the Activity is in CREATED state.")
        } else if (!isInPictureInPictureMode && lifecycle.currentState == Lifecycle.State.STARTED) {
            playbackWindow?.showAndScheduleHide()
            Logger.info("PIP window probably now is maximized.")
        } else if (isInPictureInPictureMode && lifecycle.currentState == Lifecycle.State.STARTED) {
            Logger.info("PIP window probably now is minimized.")
        }
    }

    override fun onResume() {
        super.onResume()
        // System bars are hidden again each time the activity resumes.
        playbackWindow?.setSystemBarsVisible(false)
    }

    override fun onStop() {
        super.onStop()
        // On TV devices the player is closed once it goes to the background outside of PIP.
        if (!isInPictureInPictureModeCompat &&
            this.isTvDevice &&
            isPlaybackReady
        ) {
            finish()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Forwards the leave hint so the PIP window can act when the user leaves the app.
        pipWindow?.onUserLeaveHint()
    }

    @Parcelize
    @Serializable
    data class PlaybackExtras(
        val videoId: String,
        val itemType: String,
        val itemSearchParams: ItemSearchParams = ItemSearchParams(),
    ) : Parcelable {
        companion object {
            fun toBundle(playbackExtras: PlaybackExtras): Bundle {
                return PlaybackBundle(
                    playbackExtras.videoId,
                    playbackExtras.itemType,
                    playbackExtras.itemSearchParams,
                ).toBundle()
            }

            /**
             * Produces the intent-extra form read back by readPlaybackExtras.
             */
            fun toExtrasBundle(playbackExtras: PlaybackExtras): Bundle {
                val bundle = Bundle()
                bundle.putParcelable(EXTRA_PLAYBACK, playbackExtras)
                return bundle
            }
        }
    }

    @Parcelize
    @Serializable
    data class PlaybackResultExtras(
        val isTrailer: Boolean,
        val subtype: String,
        val parentId: String,
        val parentType: String,
    ) : Parcelable {
        companion object {
            fun toBundle(playbackResultExtras: PlaybackResultExtras): Bundle {
                val bundle = Bundle()
                bundle.putParcelable(EXTRA_PLAYBACK_RESULT, playbackResultExtras)
                return bundle
            }
        }
    }

    /**
     * Reads and writes the intent extras and holds the picture-in-picture flag shared by all
     * instances.
     */
    companion object Helper {
        private const val EXTRA_PLAYBACK = "extra_playback"
        private const val EXTRA_PLAYBACK_RESULT = "extra_playback_result"
        /**
         * Process-wide rather than per instance; written by onCreate, onDestroy and
         * onPictureInPictureModeChanged.
         */
        private var isRunningInPictureInPictureMode = false

        fun createIntent(
            context: Context,
            videoId: String,
            itemType: String,
            itemSearchParams: ItemSearchParams = ItemSearchParams(),
        ): Intent {
            // The item type is lowercased on the way in, so "MOVIE" is stored as "movie".
            return Intent(context, VideoPlayerActivity::class.java).putExtras(
                PlaybackExtras.toExtrasBundle(
                    PlaybackExtras(
                        videoId = videoId,
                        itemType = itemType.lowercase(),
                        itemSearchParams = itemSearchParams,
                    ),
                ),
            )
        }

        /**
         * Returns null both when the extra is absent and when reading it throws, logging the
         * exception in the second case.
         */
        private fun readPlaybackExtras(intent: Intent): PlaybackExtras? {
            return try {
                intent.getParcelableExtra(EXTRA_PLAYBACK)
            } catch (e: Exception) {
                Logger.error(e, "Error while getting playback extras.")
                null
            }
        }

        /**
         * Meant for callers reading this activity's result intent; it fails to null the same way.
         */
        fun readPlaybackResultExtras(intent: Intent): PlaybackResultExtras? {
            return try {
                intent.getParcelableExtra(EXTRA_PLAYBACK_RESULT)
            } catch (e: Exception) {
                Logger.error(e, "Error while getting playback result extras.")
                null
            }
        }

        fun isInPictureInPictureMode(): Boolean {
            return isRunningInPictureInPictureMode
        }
    }
}
