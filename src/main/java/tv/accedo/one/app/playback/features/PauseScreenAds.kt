package tv.accedo.one.app.playback.features

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.playback.VideoPlayerViewModel
import app.plugins.PluginLoader
import tv.accedo.one.core.model.content.AdvertisementGoogleImaDai
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.core.resource.ResourceLoader

/**
 * The pause-screen ad of a Google IMA DAI item (its taglessRequests.pauseAdScreen): once playback
 * has stayed paused for showAfterSeconds, the ad at the request url is shown over the video in
 * container; it goes away when playback goes on or the screen is destroyed.
 */
class PauseScreenAds(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: VideoPlayerViewModel,
    private val player: PluginLoader.VideoPlayerSession,
    private val container: ViewGroup,
) : VideoPlayer.PlayerListener {
    private val handler = Handler(Looper.getMainLooper())
    private var adView: ImageView? = null
    private val showRunnable = Runnable { show() }

    private val pauseScreen: AdvertisementGoogleImaDai.PauseScreen?
        get() = viewModel.playbackItem.value?.playbackInfo?.advertisements
            ?.filterIsInstance<AdvertisementGoogleImaDai>()
            ?.firstNotNullOfOrNull { it.extras.taglessRequests.pauseAdScreen }
            ?.takeIf { it.enabled && !it.url.isNullOrBlank() }

    init {
        player.videoPlayer.addListener(this)
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                hide()
                player.videoPlayer.removeListener(this)
            }
        })
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // 3: ready; paused when the player does not proceed
        if (playbackState == 3 && !playWhenReady) {
            val screen = pauseScreen ?: return
            handler.removeCallbacks(showRunnable)
            handler.postDelayed(showRunnable, screen.showAfterSeconds * 1000L)
        } else {
            hide()
        }
    }

    private fun show() {
        val url = pauseScreen?.url ?: return
        if (adView != null) return
        adView = ImageView(container.context).also {
            container.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            ResourceLoader.loadImage(it, url)
        }
    }

    private fun hide() {
        handler.removeCallbacks(showRunnable)
        adView?.let { container.removeView(it) }
        adView = null
    }
}
