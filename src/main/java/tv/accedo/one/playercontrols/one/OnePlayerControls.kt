/*
 * Implements a player controls overlay that reacts to touch, key, trackball, seek bar, voice
 * commands and ad events, and plugs into the player framework as PlayerControls. One main-looper
 * handler drives two messages: a delayed fade-out that calls hide(), and a progress tick that
 * reschedules itself while the controls are showing and playing. Seeks from buttons, keys, voice
 * and drags all go through seekBy. seekBy adds offsets to pendingSeek and applies them once, after
 * a throttle delay, through seekRunnable. updateViews recomputes button visibility and enablement
 * from player, live, ad and properties state, so it runs after any of those change. setPlayer
 * attaches the player and ad listeners, and most controls do nothing until it has been called.
 */
package tv.accedo.one.playercontrols.one

import timber.log.Timber

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.StateSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.MediaController.MediaPlayerControl
import android.widget.SeekBar
import androidx.activity.OnBackPressedDispatcher
import androidx.annotation.ColorInt
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import tv.accedo.one.core.plugins.interfaces.PlayerControls
import tv.accedo.one.core.plugins.interfaces.PlayerControls.ControlsListener
import tv.accedo.one.core.plugins.interfaces.VoiceCommandPlugin
import app.ui.binding.ControlsBinding
import app.device.FeatureFlags
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonElement
import app.page.parser.PageResponseParser
import app.plugins.PluginLoader
import ui.style.applyDesign
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import app.util.applyLoadingSpinner
import app.util.decodeOrFallback
import app.util.getActivity
import app.util.adDuration
import app.util.getColorWithOpacity
import app.util.getDrawableSafe
import app.util.getLayoutInflater
import app.util.getThemeColor
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.isAnyAdBeingPlayed
import app.util.isAnyOverlayShowing
import app.util.isDirectionalKey
import app.util.isMediaKey
import app.util.isSeekKey
import app.util.isSelectKey
import app.util.isTvDevice
import app.util.isInPictureInPictureModeCompat
import app.util.resolveAdTimestamp
import tv.accedo.one.app.R.color as ThemeAttrs
import tv.accedo.one.app.R.styleable as StyleableAttrs
import voice.VoiceCommandManager
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

/**
 * Player controls overlay with a seek bar, playback buttons, live indicators and skip button handling.
 * The controls are shown and hidden on touch, key and player events.
 */
class OnePlayerControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStylesRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStylesRes), PlayerControls, View.OnTouchListener,
    SeekBar.OnSeekBarChangeListener, VideoAds.AdsListener {

    /**
     * Inflated in init and attached directly to this view, so every child view is reached through
     * it.
     */
    private val binding: ControlsBinding
    /**
     * Insertion-ordered and duplicate-free. skipButtonManager is added during init, so it is
     * notified of visibility changes before any listener registered later.
     */
    private val listeners: MutableSet<ControlsListener> = LinkedHashSet()
    /**
     * Shares the current player and the controls properties with the track selector dialog. The
     * dialog gets this instance through fragmentAttachListener, not through constructor arguments.
     */
    private var trackManager = TrackManager(context)
    private var skipButtonManager = SkipButtonManager()
    /**
     * Registered with the activity's fragment manager only while this view is attached to a
     * window. It injects the shared trackManager into each TrackSelectorDialogFragment, which the
     * audio/subtitles button creates with no arguments.
     */
    private val fragmentAttachListener = FragmentOnAttachListener { _, fragment ->
        if (fragment is TrackSelectorDialogFragment) {
            fragment.trackManager = trackManager
        }
    }

    /**
     * Last item rendered in the title bar. updateTitleBar compares against it so it does not
     * re-evaluate the templates for the same item.
     */
    private var contentItem: ContentItem? = null
    private var player: VideoPlayer? = null
    private var videoAds: List<VideoAds>? = null
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is true, progress ticks
     * stop moving the thumb under the user's finger.
     */
    private var isDragging = false
    /**
     * Source of truth for whether the controls are visible. It changes only in show(timeout) and
     * hide(), and each change notifies the listeners.
     */
    private var isShowing = false
    /**
     * Accumulated seek offset in milliseconds that has not yet been applied; zero means nothing is
     * pending. For example, three fast-forward presses within the throttle window give 30000.
     */
    private var pendingSeek = 0
    /**
     * Player position captured on the latest throttled seekBy. seekRunnable adds pendingSeek to
     * it; when null, the live currentPosition is used instead.
     */
    private var pendingSeekPlayerPosition: Int? = null
    /**
     * Created only on non-TV devices once a session is set. onTouchEvent feeds it every event.
     */
    private var scaleGestureDetector: ScaleGestureDetector? = null

    /**
     * The fade timeout, seek steps (milliseconds) and throttle start at the companion defaults.
     * XML styled attributes can override them in init.
     */
    private var fadeTimeout: Long = DEFAULT_FADE_TIMEOUT
    private var seekForward: Int = DEFAULT_SEEK_FORWARD
    private var seekBackward: Int = DEFAULT_SEEK_BACKWARD
    /**
     * A value of zero or below makes seekBy seek immediately instead of queueing into pendingSeek.
     */
    private var seekThrottle: Long = DEFAULT_SEEK_THROTTLE
    /**
     * Replaced by setControlsProperties; a default instance is used until then. It gates
     * timeshift, scaling and the restart button.
     */
    private var properties: OnePlayerControlsProperties = OnePlayerControlsProperties()
    /**
     * Set through setTrickPlayEnabled. When false, getCanSeek returns false, which disables the
     * seek bar and hides the seek buttons.
     */
    private var isTrickPlayAllowed: Boolean = true

    /**
     * Theme colour used as the unpressed mobile button tint, and as the live indicator tint when
     * playback is behind the live edge.
     */
    @ColorInt
    private var videoPlayerOverlayForeground: Int = this.getViewThemeColor(ThemeAttrs.overlayForeground)

    /**
     * Tint of the live indicator while playback is within LIVE_BUFFER_ALLOWANCE of the live edge.
     */
    @ColorInt
    private var videoPlayerLiveIndicator: Int = this.getViewThemeColor(ThemeAttrs.liveIndicator)

    /**
     * Applies the accumulated pendingSeek once the throttle delay expires, clamped to [0,
     * duration]. Example: base 50000, pending 30000, duration 60000 seeks to 60000. It then clears
     * the pending state so updateProgress shows the real position.
     */
    private var seekRunnable = Runnable {
        player?.run {
            val newPosition = pendingSeekPlayerPosition ?: currentPosition
            val position = max(0, min(newPosition + pendingSeek, duration))
            seekTo(position)
            pendingSeek = 0
            pendingSeekPlayerPosition = null
            updateProgress()
        }
    }

    /**
     * Registered on the current player in setPlayer and removed from the previous player there. It
     * keeps the spinner, auto-show and button states in sync with player state changes.
     */
    private val listener: VideoPlayer.PlayerListener =
        object : VideoPlayer.PlayerListener {

            // Holds whether the previous callback had state 2, so show() is skipped when moving
            // from state 2 into state 3 or 6.
            private var isBuffering = false

            override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
                // The spinner is visible only for states 2 and 5, and hidden for every other
                // state.
                binding.bufferingSpinner.visibility = if (state == 2 || state == 5) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The controls pop up when the state becomes 3 or 6, unless the previous state was
                // 2 or an ad overlay is showing.
                if (!isBuffering &&
                    (state == 3 || state == 6) &&
                    !isOverlayShowing()
                ) {
                    show()
                }

                // Assigned after the check above, so the check always sees the previous callback's
                // state.
                isBuffering = state == 2
                updateViews(playWhenReady)
            }
        }

    /**
     * When the skip button hides while it held focus and the controls are visible, focus moves to
     * the seek bar or to play/pause so no control is left without focus.
     */
    private val skipButtonVisibilityChangedListener =
        object : SkipButtonManager.SkipButtonVisibilityListener {
            override fun onVisibilityChanged(skipButtonWasFocused: Boolean) {
                if (isShowing && skipButtonWasFocused) {
                    requestControllerFocus()
                }
            }
        }

    /**
     * Bound to the main looper, so hide(), updateProgress and view updates run on the UI thread.
     * show() and hide() add and remove its messages.
     */
    @SuppressLint("HandlerLeak")
    private val controlsHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Posted by show(timeout) with the fade delay. Every later show() removes and
                // re-posts it, which restarts the countdown.
                MESSAGE_FADE_OUT -> hide()
                MESSAGE_SHOW_PROGRESS -> {
                    player?.run {
                        // Progress is refreshed only when the user is not dragging and no
                        // throttled seek is waiting.
                        if (!isDragging && pendingSeek == 0) updateProgress()
                        if (!isDragging && isShowing && isPlaying) {
                            val pos: Int = when {
                                isDragging -> 0
                                else -> currentPosition
                            }
                            // Reschedules the tick for the next whole-second boundary; for
                            // example, position 12300 gives a delay of 700. The loop ends when the
                            // controls hide, playback pauses or a drag starts. show() and
                            // onStopTrackingTouch restart it.
                            sendMessageDelayed(obtainMessage(MESSAGE_SHOW_PROGRESS), (1000 - pos % 1000).toLong())
                        }
                    }
                }
            }
        }
    }

    init {
        // Passing true attaches the inflated layout to this FrameLayout.
        binding = ControlsBinding.inflate(getLayoutInflater(context), this@OnePlayerControls, true)

        // In layout preview, the attribute reading, focus setup and click handlers are skipped.
        if (!isInEditMode) {
            isFocusable = true
            // FOCUS_AFTER_DESCENDANTS lets a child such as play/pause or the seek bar take focus
            // first; this view takes focus only if no child can.
            descendantFocusability = FOCUS_AFTER_DESCENDANTS

            attrs?.let {
                // Reads the seek and fade overrides from XML. recycle() must come after the reads.
                context.obtainStyledAttributes(it, StyleableAttrs.OnePlayerControls, defStyleAttr, defStylesRes).run {
                    seekForward = getInteger(StyleableAttrs.OnePlayerControls_seekForward, DEFAULT_SEEK_FORWARD)
                    seekBackward = getInteger(StyleableAttrs.OnePlayerControls_seekBackward, DEFAULT_SEEK_BACKWARD)
                    seekThrottle = getInteger(StyleableAttrs.OnePlayerControls_seekThrottle, DEFAULT_SEEK_THROTTLE.toInt()).toLong()
                    fadeTimeout = getInteger(StyleableAttrs.OnePlayerControls_fadeTimeout, DEFAULT_FADE_TIMEOUT.toInt()).toLong()
                    recycle()
                }
            }

            // The overlay starts invisible until updateViews sees isShowing.
            binding.overlay.visibility = View.INVISIBLE
            // Overlay touches go to onTouch, which consumes them. Touches on the overlay therefore
            // never reach this view's onTouchEvent toggle.
            binding.overlay.setOnTouchListener(this)
            binding.playPauseButton.run {
                requestFocus()
                this.setOnClickListener {
                    // Each button click is followed by show() so the fade timer restarts after the
                    // action.
                    this@OnePlayerControls.doPauseResume()
                    show()
                }
            }
            binding.fastForwardButton.run {
                contentDescription = GlobalBindingContext.translate("tts.videoPlayer.ffw")
                // Hidden until updateViews shows it based on getUserCanSeek and the player's seek
                // capabilities.
                visibility = View.GONE
                setOnClickListener {
                    seekBy(seekForward)
                    show()
                }
            }
            binding.rewindButton.run {
                contentDescription = GlobalBindingContext.translate("tts.videoPlayer.rew")
                visibility = View.GONE
                setOnClickListener {
                    seekBy(-seekBackward)
                    show()
                }
            }
            binding.restartButton?.run {
                contentDescription = GlobalBindingContext.translate("tts.videoPlayer.restart")
                setOnClickListener {
                    // Cancels any queued throttled seek before jumping to 0, so a pending offset
                    // is not applied after the restart.
                    controlsHandler.removeCallbacks(seekRunnable)
                    pendingSeek = 0
                    pendingSeekPlayerPosition = null
                    player?.seekTo(0)
                    show()
                }
            }
        }
        binding.liveLabel.run {
            text = GlobalBindingContext.translate("player.live", "LIVE")
            // Only touch devices make the live label clickable to jump to the live edge.
            if (!context.isTvDevice) {
                setOnClickListener { this@OnePlayerControls.seekToLive() }
            }
        }
        binding.goLiveButton?.setOnClickListener { this@OnePlayerControls.seekToLive() }
        binding.seekBar.run {
            setOnSeekBarChangeListener(this@OnePlayerControls)
            // Focus changes refresh progress and the progress text.
            setOnFocusChangeListener { _, _ -> updateProgress() }
            // Progress is measured in thousandths of the duration. A keyProgressIncrement of 5
            // moves 0.5% per key press, for example 6 seconds on a 1200000 ms item.
            max = 1000
            keyProgressIncrement = 5
        }
        // When the player implements ScaleController, a click cycles its scaleType 0 → 1 → 2 → 0.
        // updateViews decides whether the button is visible.
        binding.pictureInPictureButton.run {
            visibility = View.GONE
            setOnClickListener {
                val player = player
                val scaleController = if (player is VideoPlayer.ScaleController) player else null
                scaleController?.run {
                    when (scaleType) {
                        0 -> scaleType = 1
                        1 -> scaleType = 2
                        2 -> scaleType = 0
                    }
                }
            }
        }

        binding.audioSubtitlesButton.run {
            contentDescription = GlobalBindingContext.translate("tts.videoPlayer.audioAndSubtitles")
            setOnClickListener {
                // Opens the dialog only when the host is a FragmentActivity and a player is set,
                // then hides the controls.
                val activity = context.getActivity() as? FragmentActivity
                if (activity != null && player != null) {
                    TrackSelectorDialogFragment().show(activity.supportFragmentManager, null)
                    hide()
                }
            }
        }

        binding.backButton?.setOnClickListener {
            contentDescription = GlobalBindingContext.translate("button.goBack")
            // The dispatcher is found through the hosting fragment. When there is none,
            // getBackPressedDispatcher returns null and the click does nothing.
            val dispatcher = getBackPressedDispatcher()
            dispatcher?.onBackPressed()
        }

        binding.skipButton.run {
            // Styled as a primary button, with a "next" icon tinted from the button's own text
            // colours so both states match.
            applyDesign(ButtonComponent.Design.PRIMARY)
            // Setup skip button icon
            val nextIcon = context.getDrawableSafe("next")
            nextIcon?.setTintList(textColors)
            setCompoundDrawablesWithIntrinsicBounds(nextIcon, null, null, null)

            // Pressing down from the skip button moves focus to the seek bar.
            nextFocusDownId = binding.seekBar.id
        }

        // skipButtonManager owns the skip button's visibility and click. It is also added as a
        // ControlsListener so it hears controller visibility changes.
        skipButtonManager.buttonView = binding.skipButton
        skipButtonManager.skipButtonVisibilityChangedListener = skipButtonVisibilityChangedListener
        addListener(skipButtonManager)

        // Applies the orientation-dependent play/pause margins once at construction. Later changes
        // arrive through onConfigurationChanged.
        if (!isInEditMode) {
            onConfigurationChanged(context.resources.configuration)
        }
        // Nothing in this class makes the library or next buttons visible again.
        binding.libraryButton.visibility = GONE
        binding.nextButton.visibility = GONE

        val controlTintColor = this.getViewThemeColor(ThemeAttrs.controlTint)
        val colorStateList = ColorStateList.valueOf(controlTintColor)
        // The seek bar track background uses the same control tint at 20% opacity.
        val backgroundColorStateList = ColorStateList.valueOf(this.getViewColorWithOpacity(ThemeAttrs.controlTint, 0.2f))

        binding.seekBar.apply {
            progressTintList = colorStateList
            secondaryProgressTintList = colorStateList
            thumbTintList = colorStateList
            progressBackgroundTintList = backgroundColorStateList
        }

        binding.bufferingSpinner.apply {
            progressTintList = colorStateList
            indeterminateTintList = colorStateList
            applyLoadingSpinner()
        }

        binding.backButton?.setImageDrawable(context.getDrawableSafe("arrow_left"))
        binding.liveIndicator.setImageDrawable(context.getDrawableSafe("circle"))
        binding.playPauseButton.setImageDrawable(context.getDrawableSafe("pause"))
        binding.rewindButton.setImageDrawable(context.getDrawableSafe("arrow_counterclockwise_10"))
        binding.fastForwardButton.setImageDrawable(context.getDrawableSafe("arrow_clockwise_10"))
        binding.audioSubtitlesButton.setImageDrawable(context.getDrawableSafe("speech_bubble"))
        binding.nextButton.setImageDrawable(context.getDrawableSafe("next"))
        binding.restartButton?.setImageDrawable(context.getDrawableSafe("previous"))
        binding.libraryButton.setImageDrawable(context.getDrawableSafe("library_1"))
        binding.pictureInPictureButton.setImageDrawable(context.getDrawableSafe("picture_in_picture"))

        // On TV, each button gets its own newly built oval drawable, so focus state is tracked per
        // button. The focused and unfocused colours come from the TV theme attributes.
        if (context.isTvDevice) {
            binding.rewindButton.background = getTvPlayerControlButtonsBackground(context)
            binding.fastForwardButton.background = getTvPlayerControlButtonsBackground(context)
            binding.playPauseButton.background = getTvPlayerControlButtonsBackground(context)
            binding.goLiveButton?.background = getTvPlayerControlButtonsBackground(context)
            binding.audioSubtitlesButton.background = getTvPlayerControlButtonsBackground(context)
            binding.nextButton.background = getTvPlayerControlButtonsBackground(context)
            binding.libraryButton.background = getTvPlayerControlButtonsBackground(context)
            binding.restartButton?.background = getTvPlayerControlButtonsBackground(context)
            val tint = getTvPlayerControlButtonsTint(context)
            binding.playPauseButton.imageTintList = tint
            binding.rewindButton.imageTintList = tint
            binding.fastForwardButton.imageTintList = tint
            binding.goLiveButton?.imageTintList = tint
            binding.audioSubtitlesButton.imageTintList = tint
            binding.nextButton.imageTintList = tint
            binding.libraryButton.imageTintList = tint
            binding.restartButton?.imageTintList = tint
        } else {
            // On mobile, only the icon tint changes, and it is dimmer while pressed.
            val colors = getMobilePlayerControlButtonsBackground(context)
            binding.rewindButton.imageTintList = colors
            binding.fastForwardButton.imageTintList = colors
            binding.playPauseButton.imageTintList = colors
            binding.restartButton?.imageTintList = colors
            binding.audioSubtitlesButton.imageTintList = colors
            binding.nextButton.imageTintList = colors
            binding.libraryButton.imageTintList = colors
        }
    }

    /**
     * Because listeners is a set, adding the same listener twice has no effect.
     */
    override fun addListener(listener: ControlsListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ControlsListener) {
        listeners.remove(listener)
    }

    /**
     * Leaves focus alone while the skip button is visible and focused. During ads, or when the
     * seek bar cannot take focus, play/pause gets focus; otherwise the seek bar does. Returns
     * binding so callers can chain calls.
     */
    fun requestControllerFocus(): ControlsBinding {
        with(binding) {
            if (!skipButtonManager.isSkipButtonVisibleAndFocused()) {
                if (isAdsBeingPlayed() || !seekBar.isFocusable) {
                    playPauseButton.requestFocus()
                } else {
                    seekBar.requestFocus()
                }
            }
            return binding
        }
    }

    /**
     * Detaches this view's listeners from the old player and ad plugins before attaching them to
     * the new ones. A null session detaches the player and the ad plugins and clears the managers'
     * player references.
     */
    override fun setPlayer(playerSession: PluginLoader.VideoPlayerSession?, s3Config: S3Config, analytics: OneAnalytics) {
        player?.removeListener(listener)

        player = playerSession?.videoPlayer

        player?.apply {
            addListener(listener)
            // Syncs the buttons with the new player straight away instead of waiting for its first
            // state callback.
            updateViews(isPlaying)
        }

        skipButtonManager.analytics = analytics
        skipButtonManager.s3Config = s3Config
        skipButtonManager.player = playerSession
        trackManager.player = playerSession?.videoPlayer
        videoAds?.forEach {
            it.removeListener(this)
        }
        videoAds = playerSession?.videoAds
        videoAds?.forEach {
            it.addListener(this)
        }
        skipButtonManager.videoAds = playerSession?.videoAds

        // setup the gesture detector for pinch to zoom
        if (!context.isTvDevice && playerSession != null) {
            // Pinch-to-zoom is set up only for touch devices.
            scaleGestureDetector = ScaleGestureDetector(context, ScaleGestureListener(playerSession))
        }
    }

    override fun show() {
        show(fadeTimeout)
    }

    /**
     * A timeout of 0 keeps the controls up until hide() is called; touch-down and drag use this.
     * Every call restarts the progress tick and the fade timer. Only the change from hidden to
     * shown notifies listeners, refreshes the views and moves focus. In picture-in-picture mode it
     * returns without doing anything.
     */
    private fun show(timeout: Long) {
        if (isInPictureInPictureModeCompat) {
            return
        }

        controlsHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS)
        controlsHandler.removeMessages(MESSAGE_FADE_OUT)
        if (timeout != 0L) {
            controlsHandler.sendMessageDelayed(controlsHandler.obtainMessage(MESSAGE_FADE_OUT), timeout)
        }
        if (!isShowing) {
            isShowing = true
            listeners.forEach {
                it.onControllerVisibilityChanged(isShowing)
            }
            updateProgress()
            updateViews(findActivePlayer()?.isPlaying == true)
            requestControllerFocus()
        }
    }

    /**
     * Without a player it changes nothing. The isPlaying argument only chooses the play/pause icon
     * and its spoken description.
     */
    private fun updateViews(isPlaying: Boolean) {
        val player = player ?: return
        binding.overlay.visibility = if (isShowing) View.VISIBLE else View.INVISIBLE
        binding.controlsContainer?.visibility = if (isShowing) View.VISIBLE else View.GONE
        binding.bottomBar.visibility = if (isShowing && !isAdsBeingPlayed()) View.VISIBLE else View.GONE
        binding.elapsedTime.visibility = if (isLive()) View.GONE else View.VISIBLE
        // The floating live-offset label appears only for timeshiftable live streams, and only
        // while the seek bar has focus or a seek is pending.
        binding.liveElapsedTime.visibility = if (properties.isTimeshiftAllowed && isLive() && (binding.seekBar.hasFocus() || pendingSeek != 0)) View.VISIBLE else View.GONE
        binding.remainingTime.visibility = if (isLive()) View.GONE else View.VISIBLE
        binding.liveLabel.visibility = if (isLive()) View.VISIBLE else View.GONE
        binding.liveIndicator.visibility = if (isLive()) View.VISIBLE else View.GONE
        binding.goLiveButton?.visibility = if (properties.isTimeshiftAllowed && isLive() && !isSeekDisabledDuringAds()) View.VISIBLE else View.GONE
        binding.liveContainer.visibility = if (isLive()) View.VISIBLE else View.GONE

        // The audio/subtitles button needs at least one track of type 3 or at least two of type 1.
        val hasTextTracks = player.getTrackCount(3) >= 1
        val hasCaptionTracks = player.getTrackCount(1) >= 2

        binding.audioSubtitlesButton.visibility =
            if (!isAdsBeingPlayed() && (hasTextTracks || hasCaptionTracks)) View.VISIBLE else View.GONE
        binding.pictureInPictureButton.visibility =
            if (player is VideoPlayer.ScaleController && properties.isScalingAllowed && !isAdsBeingPlayed()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.rewindButton.visibility = if (getUserCanSeek() && player.canSeekBackward()) View.VISIBLE else View.GONE
        binding.fastForwardButton.visibility =
            if (getUserCanSeek() && player.canSeekForward()) View.VISIBLE else View.GONE
        binding.restartButton?.visibility = if (getUserCanSeek() && !isLive() && properties.isTvRestartButtonEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.adIndicator.visibility = if (isSeekDisabledDuringAds()) View.VISIBLE else View.GONE
        // The seek bar can take focus only when seeking is allowed and the duration is positive.
        // Otherwise requestControllerFocus falls back to play/pause.
        binding.seekBar.isFocusable = getCanSeek() && (this.player?.duration ?: 0) > 0
        binding.seekBar.isEnabled = getCanSeek()
        binding.playPauseButton.isEnabled = player.canPause()
        // The icon shows the action a press would take: pause while playing, play otherwise.
        if (isPlaying) {
            binding.playPauseButton.apply {
                contentDescription = GlobalBindingContext.translate("tts.videoPlayer.pause")
                setImageDrawable(context.getDrawableSafe("pause"))
            }
        } else {
            binding.playPauseButton.apply {
                contentDescription = GlobalBindingContext.translate("tts.videoPlayer.resume")
                setImageDrawable(context.getDrawableSafe("play"))
            }
        }

        updateTitleBar()
    }

    /**
     * While disabled, key events return false and are passed on unhandled.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (!isEnabled) {
            false
        } else {
            dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event)
        }
    }

    /**
     * Branches are checked in order and the first match wins. On TV, back on key-up hides visible
     * controls. Seek keys are swallowed while ads block seeking. Select presses the focused skip
     * button on key-up and consumes the key-down too. Direction keys with hidden controls and a
     * focused skip button only show the controls.
     */
    private fun dispatchMediaKeyEvent(keyEvent: KeyEvent): Boolean {
        val keyCode = keyEvent.keyCode
        return when {
            isShowing && keyEvent.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && context.isTvDevice -> {
                hide()
                true
            }
            isSeekDisabledDuringAds() && keyEvent.isSeekKey() -> {
                Timber.i("Fast forward and rewind are not allowed while ads is being played, skip the key event: $keyCode")
                true
            }
            keyEvent.isSelectKey() && skipButtonManager.isSkipButtonVisibleAndFocused() -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    Timber.i("Skip button pressed, forward key event: $keyCode as click")
                    skipButtonManager.performSkipButtonClick()
                }
                true
            }
            keyEvent.isDirectionalKey() && !isShowing && skipButtonManager.isSkipButtonVisibleAndFocused() -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    Timber.i("Direction keys pressed with hidden controls and focused skip button. Show controls and skip the key event: $keyCode")
                    show()
                }
                true
            }
            else -> {
                // Any other key, on both down and up, shows the controls and restarts the fade
                // timer. Back does not, so back can close the screen without flashing the
                // controls.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    show()
                }
                if (player != null && keyEvent.isMediaKey()) {
                    if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            // L2 and R2 act as rewind and fast-forward. Repeat events are not
                            // filtered here, so holding the key keeps adding to pendingSeek.
                            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_BUTTON_L2 -> {
                                if (!getUserCanSeek()) return true
                                seekBy(-seekBackward)
                            }
                            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_BUTTON_R2 -> {
                                if (!getUserCanSeek()) return true
                                seekBy(seekForward)
                            }
                            else -> if (keyEvent.repeatCount == 0) {
                                when (keyCode) {
                                    KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE -> {
                                        doPauseResume()
                                    }
                                    KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                        doPause()
                                    }
                                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                        doPlay()
                                    }
                                    else -> return true
                                }
                                // After a play, pause or stop key, focus moves to play/pause.
                                binding.playPauseButton.requestFocus()
                            }
                        }
                    }
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Pauses whichever player findActivePlayer returns, which can be an ad plugin rather than the
     * content player.
     */
    private fun doPause() {
        findActivePlayer()?.run {
            pause()
            updateViews(false)
        }
    }

    /**
     * Toggles based on the active player's isPlaying. For a live stream without timeshift,
     * resuming first jumps to the live edge so playback does not continue from a stale point.
     */
    private fun doPauseResume() {
        findActivePlayer()?.run {
            if (isPlaying) {
                doPause()
            } else {
                // If the stream is live and not timeshiftable resume from the live point instead
                val player = player
                if (player != null && player.isLive && !properties.isTimeshiftAllowed) {
                    this@OnePlayerControls.seekToLive()
                }
                doPlay()
            }
        }
    }

    private fun doPlay() {
        findActivePlayer()?.run {
            start()
            updateViews(true)
        }
    }

    /**
     * Returns the first ad plugin that implements MediaPlayerControl while its overlay is showing;
     * otherwise it returns the content player. With no content player it returns null, even if an
     * ad plugin exists.
     */
    private fun findActivePlayer(): MediaPlayerControl? {
        return player?.let {
            val ads = videoAds?.find { ad -> ad is MediaPlayerControl }
            val adPlayer = ads as? MediaPlayerControl
            if (ads != null && ads.isOverlayShowing && adPlayer != null) {
                adPlayer
            } else {
                it
            }
        }
    }

    /**
     * findFragment throws IllegalStateException when this view is not inside a fragment, and that
     * case is turned into null.
     */
    private fun getBackPressedDispatcher(): OnBackPressedDispatcher? {
        return try {
            FragmentManager.findFragment<Fragment>(this).activity?.onBackPressedDispatcher
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * Live streams need timeshift, and every stream needs trick play allowed. For example, VOD
     * with trick play gives true, and live without timeshift gives false.
     */
    private fun getCanSeek(): Boolean {
        return (!isLive() || properties.isTimeshiftAllowed) && isTrickPlayAllowed
    }

    /**
     * Pressed buttons use overlayForeground at 70% opacity; all other states use the full colour.
     * The pressed state comes before NOTHING because the first matching state wins.
     */
    private fun getMobilePlayerControlButtonsBackground(context: Context): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            StateSet.NOTHING
        )
        val colors = intArrayOf(
            context.getColorWithOpacity(ThemeAttrs.overlayForeground, .7f),
            videoPlayerOverlayForeground
        )

        return ColorStateList(states, colors)
    }

    /**
     * An oval tinted with tvBackgroundStart when focused and tvBackgroundEnd otherwise.
     */
    private fun getTvPlayerControlButtonsBackground(context: Context): Drawable {
        return GradientDrawable().apply {
            val states = arrayOf(
                intArrayOf(android.R.attr.state_focused),
                StateSet.NOTHING
            )
            val colors = intArrayOf(
                context.getThemeColor(ThemeAttrs.tvBackgroundStart),
                context.getThemeColor(ThemeAttrs.tvBackgroundEnd)
            )
            setTintList(ColorStateList(states, colors))
            shape = GradientDrawable.OVAL
        }
    }

    /**
     * Icon tint uses tvTintStart when focused and tvTintEnd otherwise.
     */
    private fun getTvPlayerControlButtonsTint(context: Context): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused),
            StateSet.NOTHING
        )
        val colors = intArrayOf(
            context.getThemeColor(ThemeAttrs.tvTintStart),
            context.getThemeColor(ThemeAttrs.tvTintEnd)
        )
        return ColorStateList(states, colors)
    }

    /**
     * Seeking by the user also requires that ads are not currently blocking it.
     */
    private fun getUserCanSeek(): Boolean {
        return getCanSeek() && !isSeekDisabledDuringAds()
    }

    /**
     * True if any ad plugin reports an ad playing, or any ad built into the player does. A missing
     * player or empty built-in list counts as false.
     */
    private fun isAdsBeingPlayed(): Boolean {
        // Check the ad plugins first, then the ads built into the player
        if (videoAds.isAnyAdBeingPlayed) {
            return true
        }

        return player?.let { player ->
            val videoAds = player.builtInVideoAds
            if (!videoAds.isNullOrEmpty()) {
                videoAds.any { videoAd -> videoAd.isAdsBeingPlayed }
            } else {
                false
            }
        } == true
    }

    private fun isLive() = player?.isLive == true

    /**
     * Same two-level check as isAdsBeingPlayed, applied to ad overlays.
     */
    private fun isOverlayShowing(): Boolean {
        // Check the ad plugins first, then the ads built into the player
        return if (videoAds.isAnyOverlayShowing) {
            true
        } else {
            player?.let { player ->
                val videoAds = player.builtInVideoAds
                if (!videoAds.isNullOrEmpty()) {
                    videoAds.any { videoAd -> videoAd.isOverlayShowing }
                } else {
                    false
                }
            } == true
        }
    }

    /**
     * Ads block seeking unless FeatureFlags.enableSeekDuringAd is set.
     */
    private fun isSeekDisabledDuringAds(): Boolean {
        return isAdsBeingPlayed() && !FeatureFlags.enableSeekDuringAd
    }

    /**
     * In throttled mode, each call cancels the queued runnable, adds to pendingSeek and posts it
     * again. The seek therefore happens seekThrottle ms after the last call. With the default
     * 1000, two +10000 presses 300 ms apart become one +20000 seek 1300 ms after the first press.
     * With no throttle, the seek is clamped and applied at once.
     */
    private fun seekBy(seek: Int) {
        binding.bufferingSpinner.visibility = View.VISIBLE
        if (seekThrottle > 0) {
            controlsHandler.removeCallbacks(seekRunnable)
            pendingSeek += seek
            pendingSeekPlayerPosition = player?.currentPosition
            controlsHandler.postDelayed(seekRunnable, seekThrottle)
        } else {
            player?.run {
                val position = max(0, min(currentPosition + seek, player?.duration ?: 0))
                seekTo(position)
            }
        }
        // The bar and text reflect the pending offset immediately, before the player actually
        // seeks.
        updateProgress()
    }

    /**
     * Drops any pending offset so a queued seekRunnable cannot pull playback back from the live
     * edge.
     */
    private fun seekToLive() {
        controlsHandler.removeCallbacks(seekRunnable)
        pendingSeek = 0
        pendingSeekPlayerPosition = null
        player?.let {
            Timber.i("Seek to live.")
            it.seekToLive()
        }
    }

    /**
     * Bar progress is (position + pendingSeek) × 1000 / duration, unclamped, while the text uses
     * the clamped position. Example: position 30000, pending 10000, duration 120000 gives progress
     * 333 and text for 40000. With duration 0 the bar is left unchanged. The buffer percentage
     * (0–100) is multiplied by 10 to fit the 0–1000 secondary progress.
     */
    private fun updateProgress() {
        val position = player?.currentPosition ?: 0
        val duration = player?.duration ?: 0
        val pendingPosition = max(0, min(position + pendingSeek, duration))
        if (duration > 0) {
            val pos = (position + pendingSeek) * 1000f / duration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.seekBar.setProgress(pos.toInt(), true)
            } else {
                binding.seekBar.progress = pos.toInt()
            }
            // The seek bar takes the duration in seconds
            binding.seekBar.setDuration(duration / 1000)
        }
        binding.seekBar.secondaryProgress = (player?.bufferPercentage ?: 0) * 10
        updateProgressText(pendingPosition.toLong())
    }

    /**
     * For live streams, the text shows how far playback is behind the live edge, as a negative
     * time. Within LIVE_BUFFER_ALLOWANCE it counts as live. Example: duration 600000 and position
     * 590000 give 10000, which is within the allowance, so "00:00" and the live tint. Position
     * 500000 gives "-01:40".
     */
    private fun updateProgressText(position: Long) {
        val duration = player?.duration ?: 0
        if (player != null && player!!.isLive) {
            var timeElapsedMs = duration - position
            if (timeElapsedMs <= LIVE_BUFFER_ALLOWANCE) {
                timeElapsedMs = 0L
            }
            if (timeElapsedMs == 0L) {
                binding.elapsedTime.text = "00:00"
                binding.liveElapsedTime.text = "00:00"
            } else {
                val elapsedTime = DateUtils.formatElapsedTime(timeElapsedMs / 1000)
                binding.elapsedTime.text = "-$elapsedTime"
                binding.liveElapsedTime.text = "-$elapsedTime"
            }

            // Slides the floating live label to the thumb: the position's fraction of the duration
            // times the track width without padding, animated over 80 ms.
            val seekBarWidth = binding.seekBar.measuredWidth - binding.seekBar.paddingStart - binding.seekBar.paddingEnd
            binding.liveElapsedTime.animate()
                .translationX(position.toFloat() / duration * seekBarWidth)
                .setDuration(80)
                .setInterpolator(DecelerateInterpolator())
                .start()
            // The seek bar and the indicator colour both follow the same at-live test as the text.
            binding.seekBar.setCurrentlyLive(timeElapsedMs == 0L)
            binding.liveIndicator.imageTintList = ColorStateList.valueOf(
                if (timeElapsedMs == 0L) {
                    videoPlayerLiveIndicator
                } else {
                    videoPlayerOverlayForeground
                }
            )
        } else {
            // Try to get the duration for all combined ad pods
            val adDurationMs = videoAds.adDuration

            // Read the ad duration or fall back to the player's duration
            val durationMs = adDurationMs ?: duration.toLong()

            // Resolve the displayed position with the ads taken into account
            val timeElapsedMs = videoAds.resolveAdTimestamp(position)

            // Finally update the views
            binding.elapsedTime.text = DateUtils.formatElapsedTime(timeElapsedMs / 1000)
            // Remaining time is the duration minus the resolved elapsed time, both in
            // milliseconds. For example, 90000 − 30000 gives "01:00".
            binding.remainingTime.text = DateUtils.formatElapsedTime((durationMs.minus(timeElapsedMs)) / 1000)
        }
        // Every text refresh ends by hiding the spinner, including the refresh that seekBy runs
        // right after showing it.
        binding.bufferingSpinner.visibility = View.GONE
    }

    /**
     * Evaluates templates against the item being played. The title prefers the show title.
     * Episodes get a subtitle of the form S<season>:E<episode> <title>; other items get an empty
     * subtitle.
     */
    private fun updateTitleBar() {
        val contentItem: ContentItem? = player?.playbackItem?.let { it.getContentItemPlayed() }
        if (this.contentItem == contentItem) return

        this.contentItem = contentItem
        val context = GlobalBindingContext.withElement(contentItem)

        binding.titleText.text = context.evaluate("{{item.tvShow.title | default: item.title}}")
        binding.subtitleText.text = context.evaluate("{% if item.subtype == 'TV_SHOW_EPISODE' %}S{{item.tvShowSeason.season.number}}:E{{item.episode.number}} {{item.title}}{% else %}{% endif %}")
    }

    /**
     * fadeTimeout is either the XML override or DEFAULT_FADE_TIMEOUT.
     */
    override fun getHideTimeout(): Long = fadeTimeout

    override fun getView(): View = this

    /**
     * Acts only when the controls are showing. It stops the progress tick but leaves any queued
     * fade-out message, which then finds isShowing false and does nothing. It notifies listeners,
     * refreshes the views, and moves focus to the skip button if that button is visible.
     */
    override fun hide() {
        if (isShowing) {
            try {
                controlsHandler.removeMessages(MESSAGE_SHOW_PROGRESS)
            } catch (e: Exception) {
                Timber.e(e, "Already removed.")
            }
            isShowing = false
            listeners.forEach {
                it.onControllerVisibilityChanged(false)
            }

            updateViews(findActivePlayer()?.isPlaying == true)

            // Move focus to the skip button while the controls are hidden
            if (skipButtonManager.isSkipButtonVisible) {
                skipButtonManager.requestSkipButtonFocus()
            }
        }
    }

    /**
     * Every ad event refreshes the views, because ad state affects many buttons. At the start of
     * an ad or ad pod, any queued seek and the seek bar input are reset, so a seek made before the
     * ad is not applied during it. After a pod completes or an ad is skipped, focus returns to
     * play/pause if the controls are showing.
     */
    override fun onAdEvent(videoAds: VideoAds, event: VideoAds.AdEvent, adInfo: VideoAds.AdInfo) {
        updateViews(findActivePlayer()?.isPlaying == true)

        if (setOf(VideoAds.AdEvent.AD_POD_START, VideoAds.AdEvent.AD_START).contains(event)) {
            // Reset pending seek
            binding.seekBar.resetInputState()
            controlsHandler.removeCallbacks(seekRunnable)
            pendingSeek = 0
            pendingSeekPlayerPosition = null
        }

        if (setOf(VideoAds.AdEvent.AD_POD_COMPLETE, VideoAds.AdEvent.AD_SKIPPED).contains(event) && isShowing) {
            // Return focus to play/pause after the ad
            binding.playPauseButton.requestFocus()
        }
    }

    /**
     * Registers the fragment hook, the voice command observer and the skip manager's lifecycle
     * owner. onDetachedFromWindow reverses each of these.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context.getActivity() as? FragmentActivity)?.supportFragmentManager?.addFragmentOnAttachListener(fragmentAttachListener)
        findViewTreeLifecycleOwner()?.let {
            VoiceCommandManager.instance().observe(it, voiceCommandsObserver)
            skipButtonManager.lifecycleOwner = it
        }
    }

    /**
     * On non-TV devices, the play/pause side margins are screenWidthDp times 0.20 in portrait or
     * 0.40 in landscape. For example, 400 in portrait gives 80.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (!context.isTvDevice) {
            val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val paddingPercentage = if (isPortrait) 0.20f else 0.40f
            val padding = (resources.configuration.screenWidthDp * paddingPercentage).toInt()

            binding.playPauseButton.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = padding
                marginEnd = padding
            }
        }
    }

    /**
     * Sets the list of cue points (positions in milliseconds), leaving out the one at 0
     */
    override fun onCuePointsChanged(cuePoints: List<Int>) {
        // The filtered list goes to the seek bar's cue point markers.
        binding.seekBar.setCuePoints(cuePoints.filter { it != 0 })
    }

    /**
     * Undoes onAttachedToWindow's registrations so the observer and the fragment hook do not
     * outlive the view.
     */
    override fun onDetachedFromWindow() {
        VoiceCommandManager.instance().removeObserver(voiceCommandsObserver)
        (context.getActivity() as? FragmentActivity)?.supportFragmentManager?.removeFragmentOnAttachListener(fragmentAttachListener)
        skipButtonManager.lifecycleOwner = null
        super.onDetachedFromWindow()
    }

    /**
     * Commands are ignored without a player. Most commands call the matching button's click
     * handler, which seeks or toggles and calls show(), and then move focus to that button. Pause
     * and stop act only while playing, because the play/pause click toggles. adjustSeekPosition
     * treats the value as a signed millisecond offset and ignores zero.
     */
    private val voiceCommandsObserver = Observer { command: VoiceCommandPlugin.VoiceCommand ->
        val player = this@OnePlayerControls.player ?: return@Observer
        when (command.name) {
            "play" -> {
                doPlay()
            }

            "pause",
            "stop",
            -> {
                if (!player.isPlaying) return@Observer
                binding.playPauseButton.run {
                    callOnClick()
                    requestFocus()
                }
            }

            "fastForward" -> {
                if (!getUserCanSeek() || !player.canSeekForward()) return@Observer
                binding.fastForwardButton.run {
                    callOnClick()
                    requestFocus()
                }
            }

            "rewind" -> {
                if (!getUserCanSeek() || !player.canSeekBackward()) return@Observer
                binding.rewindButton.run {
                    callOnClick()
                    requestFocus()
                }
            }

            "adjustSeekPosition" -> {
                if (!getUserCanSeek()) return@Observer
                val value = command.value ?: 0L
                if (value < 0L && player.canSeekBackward() || value > 0L && player.canSeekForward()) {
                    show()
                    seekBy(value.toInt())
                }
            }

            "resume" -> {
                doPlay()
            }

            "startOver" -> {
                // Uses the same conditions that make the restart button visible.
                if (!getUserCanSeek() || isLive() || !properties.isTvRestartButtonEnabled) return@Observer
                binding.restartButton?.run {
                    callOnClick()
                    requestFocus()
                }
            }
        }
    }

    /**
     * Converts the drag position in thousandths into milliseconds. It then seeks by the difference
     * from where the player will be after pending seeks, so the pending total lands on the target.
     * Example: duration 200000 and progress 250 give 50000. With position 20000 and pending 10000,
     * this calls seekBy(20000), the pending total becomes 30000, and the runnable seeks to 50000.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return

        player?.run {
            val newPosition = duration.toLong() * progress / 1000L
            val seekDuration = newPosition - (currentPosition + pendingSeek)
            seekBy(seekDuration.toInt())
            updateProgressText(newPosition)
        }
    }

    /**
     * Keeps the controls up for an hour during a drag and stops the progress tick so it does not
     * fight the thumb.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        show(3600000)
        isDragging = true
        controlsHandler.removeMessages(MESSAGE_SHOW_PROGRESS)
    }

    /**
     * Restores the normal fade timeout and restarts the progress tick when the drag ends.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        isDragging = false
        updateViews(player?.isPlaying == true)
        show()
        controlsHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS)
    }

    /**
     * Handles touches on the overlay. Down keeps the controls up with no timeout, up restarts the
     * normal timer, and cancel hides them. Every event is consumed.
     */
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                show(0L)
            }
            MotionEvent.ACTION_CANCEL -> {
                hide()
            }
            MotionEvent.ACTION_UP -> {
                // Lift to reset timeout
                show()
            }
            else -> { }
        }
        return true
    }

    /**
     * The scale detector sees every event first, even while the view is disabled. A tap toggles
     * the controls: up hides them if showing and shows them if hidden. Down while showing suspends
     * the fade timer until the finger lifts.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleGestureDetector?.onTouchEvent(event)

        if (!isEnabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isShowing) {
                    show(0L)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isShowing) {
                    hide()
                } else {
                    show()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                hide()
            }
        }
        return true
    }

    /**
     * Shows the controls but returns false, so the trackball event stays unconsumed.
     */
    override fun onTrackballEvent(event: MotionEvent?): Boolean {
        show()
        return false
    }

    /**
     * Both the fallback lambda and the catch produce default properties, so bad JSON never leaves
     * the old properties in place. The result is also passed to trackManager.
     */
    override fun setControlsProperties(properties: JsonElement) {
        this.properties = try {
            PageResponseParser.DEFAULT_JSON.decodeOrFallback(context, OnePlayerControlsProperties.serializer(), properties) {
                OnePlayerControlsProperties()
            }
        } catch (e: Exception) {
            Timber.w("Could not parse OnePlayerControlsProperties")
            OnePlayerControlsProperties()
        }
        trackManager.controlsProperties = this.properties
    }

    /**
     * Refreshes the views immediately so the seek bar and seek buttons reflect the new setting.
     */
    override fun setTrickPlayEnabled(enabled: Boolean) {
        isTrickPlayAllowed = enabled
        updateViews(player?.isPlaying == true)
    }

    companion object {

        /**
         * Exposed as a static Java field. Each call builds the controls with no AttributeSet, so
         * the XML overrides do not apply and the companion defaults are used.
         */
        @JvmField
        val FACTORY = object : PlayerControls.VideoPlayerControlsFactory {
            override fun createControls(context: Context): PlayerControls = OnePlayerControls(context)
        }

        /**
         * Message codes handled by controlsHandler.
         */
        private const val MESSAGE_FADE_OUT = 1

        private const val MESSAGE_SHOW_PROGRESS = 2

        /**
         * Seek steps in milliseconds, added directly to the player's position.
         */
        private const val DEFAULT_SEEK_FORWARD = 10 * 1000
        private const val DEFAULT_SEEK_BACKWARD = 10 * 1000

        /** Delay before pending seeks are applied to the player. */
        private const val DEFAULT_SEEK_THROTTLE = 1000L

        /** Default timeout for hiding the controls. */
        private const val DEFAULT_FADE_TIMEOUT = 3000L

        /** If the stream is live, allow this amount of buffer */
        private const val LIVE_BUFFER_ALLOWANCE = 15000
    }
}
