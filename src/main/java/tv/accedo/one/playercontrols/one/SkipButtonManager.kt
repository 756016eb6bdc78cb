/*
 * Shows or hides a skip button for the chapter marker under the current playback position, fading
 * it in and out. Progress ticks, controller visibility changes and ad pod events all lead to
 * updateVisibility or hide. While the controls are hidden, show posts hideButtonRunnable so the
 * button fades out on its own. Pressing the button tracks analytics when analytics, s3Config and
 * content are all present, then seeks to the chapter end and hides the button. The player must be
 * set before lifecycleOwner, because progress observation is registered only when a
 * PlaybackProgress already exists.
 */
package tv.accedo.one.playercontrols.one

import android.animation.Animator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import tv.accedo.one.core.plugins.interfaces.PlayerControls
import app.logging.Logger
import app.plugins.PluginLoader.VideoPlayerSession
import app.util.resolveAdTimestamp
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.PlaybackDescriptor.Markers.ChapterMarker
import tv.accedo.one.core.player.PlaybackProgress
import tv.accedo.one.core.plugins.interfaces.VideoAds
import app.util.buildPlaybackAnalytics
import app.util.findChapterAt

class SkipButtonManager : PlayerControls.ControlsListener, VideoAds.AdsListener {
    var skipButtonVisibilityChangedListener: SkipButtonVisibilityListener? = null
    var buttonView: Button? = null
    private var isAdBeingPlayed = false
    var videoAds: List<VideoAds>? = null
        set(value) {
            field?.forEach { it.removeListener(this) }
            field = value
            value?.forEach { it.addListener(this) }
        }
    var player: VideoPlayerSession? = null
        set(value) {
            field = value
            // Setting null keeps the previous PlaybackProgress, and a new one is not observed
            // until lifecycleOwner is assigned again.
            if (value != null) {
                playbackProgress = PlaybackProgress(value)
            }
        }
    var isSkipButtonVisible = false
        private set
    /**
     * Cue point whose timed hide was last scheduled; show compares against it so repeated ticks
     * don't reschedule the timeout.
     */
    private var lastActiveCuePoint: ChapterMarker? = null
    private var isControllerVisible = false
    var s3Config: S3Config? = null
    var analytics: OneAnalytics? = null

    private var playbackProgress: PlaybackProgress? = null

    private val progressObserver = Observer<Long> { positionMs ->
        if (lastActiveCuePoint != null && positionMs < lastActiveCuePoint!!.startMs) {
            lastActiveCuePoint = null
        }
        buttonView?.let { updateVisibility(it, true) }
    }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            // With no player set yet, playbackProgress is null and neither observe nor
            // removeObserver runs.
            playbackProgress?.let {
                if (value != null) {
                    it.progress.observe(value, progressObserver)
                } else {
                    it.progress.removeObserver(progressObserver)
                }
            }
        }

    private fun getChapterMarkers(): List<ChapterMarker> {
        return this.player?.videoPlayer?.playbackItem?.playbackDescriptor?.markers?.chapters ?: emptyList()
    }

    private fun hide(skipButton: Button, animDuration: Long = FADE_ANIMATION_LENGTH) {
        // No-op if we are already hidden
        if (skipButton.visibility == View.GONE) {
            return
        }
        skipButton.run {
            removeCallbacks(hideButtonRunnable)
            // The state and click listener change at once; the view only becomes GONE when
            // HideAnimatorListener sees the fade end or get cancelled.
            setSkipButtonVisible(false)
            setOnClickListener(null)
            animate().setDuration(animDuration).setInterpolator(AccelerateDecelerateInterpolator()).alpha(0f).setListener(HideAnimatorListener(this))
        }
    }

    private fun setSkipButtonVisible(visible: Boolean) {
        if (this.isSkipButtonVisible == visible) {
            return
        }
        this.isSkipButtonVisible = visible
        // The listener hears only the change to hidden, together with whether the button had focus
        // at that moment.
        if (!visible) {
            skipButtonVisibilityChangedListener?.onVisibilityChanged(buttonView?.isFocused ?: false)
        }
    }

    private fun show(skipButton: Button, cuePoint: ChapterMarker, playbackPosition: Int, isVisibilityTimedOut: Boolean = false, animDuration: Long = FADE_ANIMATION_LENGTH) {
        // With the controller hidden and the same cue point, the hide timeout is already scheduled.
        if (isVisibilityTimedOut) {
            // After onControllerVisibilityChanged(false) hides the button, ticks for the same
            // lastActiveCuePoint return here, so the button stays hidden until the cue changes or
            // the controls reappear.
            if (lastActiveCuePoint == cuePoint && !isControllerVisible) {
                return
            }
            lastActiveCuePoint = cuePoint
            skipButton.removeCallbacks(hideButtonRunnable)
            // The delay comes from computeDelay and uses the already resolved position.
            skipButton.postDelayed(hideButtonRunnable, computeDelay(playbackPosition, cuePoint))
        } else {
            // Without a timeout (controls visible), any pending hide is cancelled so the button
            // stays up with the controls.
            skipButton.removeCallbacks(hideButtonRunnable)
        }

        setSkipButtonVisible(true)
        skipButton.setOnClickListener { onSkipButtonPressed(cuePoint) }
        skipButton.setText(GlobalBindingContext.translate("videoPlayerControlsView.cues.${cuePoint.type}"))
        skipButton.animate().setDuration(animDuration).setInterpolator(AccelerateDecelerateInterpolator()).alpha(1f).setListener(ShowAnimatorListener(skipButton))
        // Focus is taken only when the controls are hidden, so it does not pull focus away from
        // the visible controls.
        if (!isControllerVisible) {
            skipButton.requestFocus()
        }
    }

    override fun onAdEvent(
        videoAds: VideoAds,
        event: VideoAds.AdEvent,
        adInfo: VideoAds.AdInfo
    ) {
        when (event) {
            VideoAds.AdEvent.AD_POD_START -> {
                isAdBeingPlayed = true
                // Duration 0 hides the button at once. While isAdBeingPlayed stays true,
                // updateVisibility keeps it hidden.
                buttonView?.let { hide(it, 0) }
            }
            VideoAds.AdEvent.AD_POD_COMPLETE -> {
                isAdBeingPlayed = false
            }
            else -> {}
        }
    }

    private fun updateVisibility(skipButton: Button, isProgressUpdate: Boolean = false) {
        if (getChapterMarkers().isEmpty()) {
            hide(skipButton)
            return
        }

        // With no player or position, the button is left as it is.
        val cPosition = player?.videoPlayer?.getCurrentPosition()?.toInt() ?: return

        // Both the chapter lookup and the hide delay use the value from
        // videoAds.resolveAdTimestamp, not the raw player position.
        val positionMs = videoAds.resolveAdTimestamp(cPosition.toLong()).toInt()

        val cuePoint = getChapterMarkers().findChapterAt(positionMs)
        if (cuePoint == null) {
            hide(skipButton)
            return
        }

        // This check comes after the chapter lookup, but any of the three hide paths leaves the
        // button hidden.
        if (isAdBeingPlayed) {
            hide(skipButton)
            return
        }

        show(skipButton, cuePoint, positionMs, isProgressUpdate)
    }

    override fun onControllerVisibilityChanged(isVisible: Boolean) {
        isControllerVisible = isVisible
        buttonView?.let {
            if (isControllerVisible) {
                updateVisibility(it)
            } else {
                // Hiding the controls removes the button instantly, with no fade.
                hide(it, 0L)
            }
        }
    }

    private val hideButtonRunnable = Runnable {
        // A pending timeout does nothing while the controls are visible, so the button stays up
        // alongside them.
        if (!isControllerVisible && buttonView != null) {
            hide(buttonView!!)
        }
    }

    private fun onSkipButtonPressed(cuePoint: ChapterMarker) {
        val player = player ?: return

        val analytics = analytics
        val s3Config = s3Config
        val content = player.videoPlayer.playbackItem?.contentItem

        // Analytics are skipped silently if any of the three is missing, but the seek still
        // happens.
        if (analytics != null && s3Config != null && content != null) {
            analytics.track(
                "action.skipVideoSegment",
                GlobalBindingContext.withElement(content).withContext(player.buildPlaybackAnalytics(s3Config))
            )
        }

        // The seek goes to the chapter's end, converted to Int.
        player.videoPlayer.seekTo(cuePoint.endMs.toInt())
        this.buttonView?.let { hide(it, 0L) }
        Logger.info("Chapter skipped to ${cuePoint.endMsPretty}: $cuePoint")
    }

    fun performSkipButtonClick() {
        // performClick runs the listener set in show; after hide has cleared it, the click does
        // nothing. The warning fires only when buttonView is null.
        buttonView?.performClick() ?: Logger.warn("Skip button view is null, cannot perform click action.")
    }

    fun requestSkipButtonFocus() {
        buttonView?.requestFocus() ?: Logger.warn("Skip button view is null, cannot request focus.")
    }

    fun isSkipButtonVisibleAndFocused(): Boolean {
        // isSkipButtonVisible turns false as soon as hide starts, before the fade finishes.
        return isSkipButtonVisible && buttonView?.hasFocus() == true
    }

    interface SkipButtonVisibilityListener {
        fun onVisibilityChanged(skipButtonWasFocused: Boolean)
    }

    class ShowAnimatorListener(private val skipButton: Button) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {
            // Cancel also forces VISIBLE, so an interrupted fade-in does not leave the button
            // hidden.
            skipButton.visibility = View.VISIBLE
        }

        override fun onAnimationStart(animation: Animator) {
            skipButton.visibility = View.VISIBLE
        }
    }

    class HideAnimatorListener(private val skipButton: Button) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            skipButton.visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator) {
            skipButton.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animator) {}
    }

    companion object {
        private const val SHOW_BUTTON_TIMEOUT = 8000L
        private const val FADE_ANIMATION_LENGTH = 300L

        /**
         * Delay until the fade-out should start, so the fade ends near the cue end, capped at 7700
         * ms. Example with endMs 60000: at 50000 the result is 9700, capped to 7700; at 59000 it
         * is 700; at 59900 it is -200, raised to 0.
         */
        fun computeDelay(playbackPosition: Int, cuePoint: ChapterMarker): Long {
            val visibilityTimeoutTarget = SHOW_BUTTON_TIMEOUT - FADE_ANIMATION_LENGTH
            return (cuePoint.endMs - playbackPosition - FADE_ANIMATION_LENGTH).coerceAtMost(visibilityTimeoutTarget).coerceAtLeast(0L)
        }
    }
}
