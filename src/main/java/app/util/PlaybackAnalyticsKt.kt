/*
 * Builds a binding context describing the current playback for analytics, from a possibly null
 * player session and the S3 config. It gathers player state, the ad provider and the descriptor's
 * playback info into three dictionaries named player, ad and playbackInfo. A null session yields
 * an empty context.
 */
package app.util

import android.content.Context
import android.media.AudioManager
import app.binding.BindingContexts
import app.plugins.PluginLoader.VideoPlayerSession
import app.plugins.toContentPosition
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.S3Config

fun VideoPlayerSession?.buildPlaybackAnalytics(s3Config: S3Config): BindingContext {
    val bindingContext =
        if (this != null) {
            val audioManager = this.videoPlayer.view.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            // Volume as a percentage of the music stream maximum: 7 of 15 gives 46.67, stored as
            // 46 by toInt below. A zero maximum gives 0.
            val volumePercent = if (maxVolume == 0F) 0 else currentVolume / maxVolume * 100
            val size = this.videoPlayer.size
            var frameRate = "0"
            var bitRate = "0"
            var averageBitRate = "0"

            // Reading these properties may throw, just ignore them and use default value "0"
            try {
                frameRate = this.videoPlayer.frameRate.toString()
            } catch (e: Exception) {
                // ignore
            }

            try {
                bitRate = this.videoPlayer.bitrate.toString()
            } catch (e: Exception) {
                // ignore
            }

            try {
                averageBitRate = this.videoPlayer.averageBitrate.toString()
            } catch (e: Exception) {
                // ignore
            }

            val quality = this.videoPlayer.videoStream?.resolution?.name ?: "UNKNOWN"
            val streamUrl = this.videoPlayer.videoStream?.url ?: ""
            val playbackDescriptor = this.videoPlayer.playbackItem?.playbackDescriptor
            val advertisements = playbackDescriptor?.playbackInfo?.advertisements
            // True when the descriptor lists ads, or when either the player's built-in ads or the
            // session's ads are non-empty. A null ad list counts as empty.
            val hasAds = !((advertisements?.isEmpty() ?: true) && (this.videoPlayer.builtInVideoAds.isEmpty() && this.videoAds.isEmpty()))
            // The type of the chapter found at the current position as mapped by
            // toContentPosition, or NONE when there are no markers or no chapter there.
            val videoSegment = playbackDescriptor?.markers?.chapters?.findChapterAt(this.toContentPosition(this.videoPlayer.currentPosition).toInt())?.type ?: "NONE"
            // fullscreen is simply the opposite of picture-in-picture, and position and duration
            // are divided by 1000.
            val playerInfo = BindingContexts.createDictionary("player", mapOf(
                "fullscreen" to !this.videoPlayer.view.isInPictureInPictureModeCompat,
                "width" to size.width,
                "height" to size.height,
                "frameRate" to frameRate,
                "bitrate" to bitRate,
                "averageBitrate" to averageBitRate,
                "position" to this.videoPlayer.currentPosition / 1000,
                "quality" to quality,
                "vendorName" to this.videoPlayer.name,
                "vendorVersion" to this.videoPlayer.version,
                "volume" to volumePercent.toInt(),
                "streamUrl" to streamUrl,
                "duration" to this.videoPlayer.duration / 1000,
                "hasAds" to hasAds,
                "videoSegment" to videoSegment,
            ))


            // The key of the first enabled ad feature in the config wins, then the name of the
            // first built-in player ad, otherwise null.
            val adProvider = s3Config.features.videoAds.firstOrNull { it.enabled }?.key ?: this.videoPlayer.builtInVideoAds.firstOrNull()?.name
            val adInfo = BindingContexts.createDictionary("ad", mapOf(
                "provider" to adProvider
            ))

            val playbackInfo = BindingContexts.createDictionary("playbackInfo", playbackDescriptor?.playbackInfo)
            BindingContexts.createBindingContext(playerInfo, adInfo, playbackInfo)
        } else {
            BindingContexts.createBindingContext()
        }

    return bindingContext
}
