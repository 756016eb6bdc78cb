package tv.accedo.one.app.playback.features

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.user3.ConfigRepository
import app.ui.binding.ContentBinding
import app.device.FeatureFlags
import dynamicui.components.DrawableFactory
import app.playback.CountdownController
import app.playback.VideoPlayerViewModel
import app.playback.bindContentItem
import app.playback.isFullyWatched
import app.user2.SettingsStore
import tv.accedo.one.app.R
import tv.accedo.one.core.model.components.GradientDirection
import tv.accedo.one.core.model.components.GradientProperty
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.player.PlaybackProgress
import app.util.getApplicationColorWithOpacity
import app.util.getApplicationThemeColor
import app.util.getLayoutInflater

/**
 * Handles all features related to "binge watching" meta-config.
 *
 * @property viewModel An instance of [VideoPlayerViewModel].
 * @property playbackProgress An instance of [PlaybackProgress].
 * @property container A [ViewGroup] container where the binge overlay countdown should attach.
 */
class BingeWatchingController(
    private val configRepository: ConfigRepository,
    private val preferencesStore: SettingsStore,
    private val viewModel: VideoPlayerViewModel,
    private val container: ViewGroup,
    private val playbackProgress: PlaybackProgress
) {
    /**
     * A listener for playing next content.
     */
    private var actionListener: ((item: ContentItem, fromUser: Boolean) -> Unit)? = null

    /*
        Internal references needed when inflating this class.
     */
    private var overlayBinding: ContentBinding? = null
    /**
     * Only one countdown is kept at a time; showOverlay cancels the previous one before replacing
     * it, so two countdowns never both call playNext.
     */
    private var countdownController: CountdownController? = null

    /**
     * An observer for managing pause/resume in the countdown timer.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // This observer is only registered when binge is enabled at observeProgress time.
            // Stopping drops pending countdown callbacks and starting resumes them.
            Lifecycle.Event.ON_START -> countdownController?.resumeCountdown()
            Lifecycle.Event.ON_STOP -> countdownController?.cancelCallbacks()
            else -> {}
        }
    }

    /**
     * Gets the next item from the viewModel for binge purposes.
     */
    private fun getNextItem(): ContentItem? {
        // The next item is the head of contentList. A null or empty list gives null, so playNext
        // does nothing.
        val list = viewModel.contentList.value
        return list?.firstOrNull()
    }

    /**
     * Checks whether the binge overlay trigger should kick in.
     */
    private fun checkBingeTrigger() {
        if (!isBingeAllowed()) return

        val item = viewModel.playbackItem.value ?: return
        val fullyWatched = playbackProgress.player.isFullyWatched(item.markers)

        // If countdown is zero, we are forced to play the next item.
        val forced = viewModel.meta.value?.countdownSeconds == 0

        // Order matters. Fully watched is checked before isPlaying, so the overlay is hidden only
        // while the current item still plays before its end. Because showOverlay returns early
        // when the overlay is attached, repeated progress ticks do not stack overlays. A null
        // meta2 makes forced false.
        when {
            // Starts the overlay...
            fullyWatched && !forced -> showOverlay()
            // If countdown is zero, we skip the overlay and just play next.
            fullyWatched && forced -> playNext()
            // If current item is being played, hide the overlay (user might have pressed
            // rewind to cancel the countdown).
            playbackProgress.player.videoPlayer.isPlaying -> hideOverlay()
        }
    }

    /**
     * Hide the overlay and cancel any countdown.
     */
    private fun hideOverlay() {
        // The countdown is cancelled before the view is removed so onCountdownFinished cannot fire
        // for a hidden overlay.
        countdownController?.cancelCallbacks()
        countdownController = null
        // The binding is kept after removal so showOverlay can reuse it.
        overlayBinding?.root?.let {
            container.removeView(it)
        }
    }

    /**
     * A simple check for whether current instance can handle binge watching. This takes the
     * content meta, user's preferences (autoplay) and live playback into account.
     */
    fun isBingeAllowed(): Boolean {
        return isBingeEnabled() && !playbackProgress.player.videoPlayer.isLive
    }

    /**
     * Whether the binge watching feature is enabled.
     */
    private fun isBingeEnabled(): Boolean {
        val isBingeVideo = viewModel.meta.value?.type == "BINGE"
        // Autoplay counts as on when the user never set it.
        return isBingeVideo && preferencesStore.getBoolean("autoplay", true)
    }

    /**
     * Whether the overlay is rendered.
     */
    fun isOverlayAttached(): Boolean {
        // Attachment is judged by the root's parent, because the binding stays referenced after
        // hideOverlay.
        return overlayBinding?.root?.parent != null
    }

    /**
     * Call this to start observing the playback progress.
     */
    fun observeProgress() {
        // The check runs only once, at call time. If no lifecycle owner is found on the container,
        // nothing is observed.
        if (isBingeEnabled()) {
            container.findViewTreeLifecycleOwner()?.let { owner ->
                playbackProgress.progress.observe(owner) { checkBingeTrigger() }
                owner.lifecycle.addObserver(lifecycleObserver)
            }
        }
    }

    /**
     * Key shortcuts for seeking near the end and playing the next item.
     */
    fun onKeyEvent(event: KeyEvent) {
        // Only ACTION_DOWN is handled, so one press does not act twice on down and up.
        if (event.action != KeyEvent.ACTION_DOWN) return
        if (!FeatureFlags.bingeShortcuts) return

        // B seeks to 15000 ms before the duration, M plays next as not from the user, and N plays
        // next as from the user.
        when (event.keyCode) {
            // Seeks to 15 seconds before the end of the content.
            KeyEvent.KEYCODE_B -> playbackProgress.player.videoPlayer.seekTo(playbackProgress.player.videoPlayer.duration - 15000)
            KeyEvent.KEYCODE_M -> playNext()
            KeyEvent.KEYCODE_N -> playNext(true)
        }
    }

    /**
     * Plays the next item in the pipeline.
     */
    fun playNext(fromUser: Boolean = false) = getNextItem()?.let { next ->
        actionListener?.invoke(next, fromUser)
    }

    /**
     * Register an action listener. This can be used to then play the resolved item.
     */
    fun setActionListener(func: (item: ContentItem, fromUser: Boolean) -> Unit) {
        // This replaces any earlier listener; only one is held.
        this.actionListener = func
    }

    /**
     * Displays an overlay with a thumbnail for binge watching, starting a countdown. On reaching
     * zero, the listener for next item should kick in.
     */
    fun showOverlay() {
        // This guard stops each progress tick from inflating or adding the overlay again.
        if (isOverlayAttached()) return

        val meta = viewModel.meta.value
        // A zero countdown skips the overlay because checkBingeTrigger plays next directly. A
        // missing meta does not block.
        if (meta != null && meta.countdownSeconds == 0) return

        val item = getNextItem() ?: return
        val binding = overlayBinding ?: ContentBinding.inflate(
            container.context.getLayoutInflater(),
            container,
            false
        )

        // Redraw the background every time the overlay is shown.
        binding.layout.background = DrawableFactory.createGradientDrawable(
            GradientProperty(
                GradientDirection.UP,
                OneColor(viewModel.getApplicationThemeColor(R.color.colorCardLoadingPrimary))
            ),
            viewModel.getApplicationColorWithOpacity(
                R.color.colorCardLoadingPrimary,
                0.1f
            )
        )

        // An empty thumbnail is passed when the overlay config has none.
        item.bindContentItem(
            binding.includedLayout.title,
            binding.includedLayout.imageview,
            viewModel.meta.value?.overlay?.images?.thumbnail ?: "",
            binding.includedLayout.desc
        )

        // Focus goes to the frame so a remote press can pick the next item at once; this counts as
        // from the user.
        binding.includedLayout.icon.also {
            it.setOnClickListener { playNext(true) }
            it.requestFocus()
        }

        // The binding is stored before attaching so isOverlayAttached reflects the added root.
        overlayBinding = binding
        overlayBinding?.root?.let { root ->
            playbackProgress.player.videoPlayerControls?.hide()

            container.addView(root)

            // A missing meta gives a 0-second countdown.
            val seconds = viewModel.meta.value?.countdownSeconds ?: 0

            binding.includedLayout?.text?.also { text ->
                val key = when (item.dictionary["subtype"]) {
                    "TV_SHOW_EPISODE" -> "bingeWatching.nextEpisodeCountdown"
                    else -> "bingeWatching.nextVideoCountdown"
                }

                countdownController?.cancelCallbacks()
                countdownController = CountdownController(text, key).also {
                    // When the countdown ends, playNext runs with fromUser false.
                    it.onCountdownFinished = {
                        playNext()
                    }
                    it.start(seconds, item)
                }
            }
        }
    }
}
