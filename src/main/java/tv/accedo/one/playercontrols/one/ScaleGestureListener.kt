/*
 * Pinch-zooms the video player's view between 1 and the player's maximum scale, and suspends zoom
 * during ads. It registers itself with every ad source, resets the view to unscaled when an ad pod
 * starts, and reapplies the kept user zoom when the pod completes. Gestures are refused or ignored
 * while any ad plays.
 */
package tv.accedo.one.playercontrols.one

import android.view.ScaleGestureDetector
import android.view.View

import app.plugins.PluginLoader
import app.util.isAnyAdBeingPlayed

import tv.accedo.one.core.plugins.interfaces.VideoAds

class ScaleGestureListener(private val player: PluginLoader.VideoPlayerSession) :
    ScaleGestureDetector.SimpleOnScaleGestureListener(),
    VideoAds.AdsListener {

    private val view: View = player.videoPlayer.view
    private var scaleFactor = 1f
    private val minScaleFactor = 1f
    private val maxScaleFactor get() = player.videoPlayer.maxScaleFactor

    init {
        player.videoAds.forEach {
            it.addListener(this)
        }
    }

    override fun onAdEvent(videoAds: VideoAds, event: VideoAds.AdEvent, adInfo: VideoAds.AdInfo) {
        when (event) {
            VideoAds.AdEvent.AD_POD_START -> {
                // scaleFactor is left unchanged, so the user's zoom can be restored at pod
                // completion.
                view.scaleX = minScaleFactor
                view.scaleY = minScaleFactor
            }

            VideoAds.AdEvent.AD_POD_COMPLETE -> {
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }

            else -> {} /* ignore */
        }
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Returning false keeps a pinch from starting during an ad.
        return !player.videoAds.isAnyAdBeingPlayed
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (player.videoAds.isAnyAdBeingPlayed) return true
        // The detector's per-event ratio is added as a delta: 1.2 with ratio 1.1 becomes 1.3, then
        // clamped.
        scaleFactor += detector.scaleFactor - 1
        scaleFactor = scaleFactor.coerceIn(minScaleFactor, maxScaleFactor)
        view.scaleX = scaleFactor
        view.scaleY = scaleFactor
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {}
}
