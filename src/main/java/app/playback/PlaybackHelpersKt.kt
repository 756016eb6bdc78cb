/*
 * Gathers playback helpers. They bind a content item's title, episode metadata and image into
 * views, and work out where playback should resume in milliseconds. They decide whether a player
 * session has passed its fully-watched marker, and convert playback and download data into ad
 * metadata and playback descriptors. Both resume paths return 0 to mean start from the beginning.
 */
package app.playback

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.tvprovider.media.tv.WatchNextProgram
import app.binding.BindingContexts
import app.plugins.PluginLoader
import app.plugins.defaultEndSeconds
import app.plugins.toMarkerPosition
import app.util.evaluatePath
import app.util.findParentalGuidanceRating
import app.util.getImageUrl
import app.util.isAndroidTv
import tv.accedo.one.app.playback.features.WatchNextManager as ProgressFeature
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.model.content.ParentalRating
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.resource.ResourceLoader

fun ContentItem.bindContentItem(titleTextView: TextView, imageView: ImageView, imageUrlPath: String, metadataTextView: TextView) {
    val context = BindingContexts.createBindingContext(this)
    // Items with the episode subtype show the show's title rather than their own.
    val isTVShow = dictionary["subtype"] == "TV_SHOW_EPISODE"

    titleTextView.text = if (isTVShow) tvShowTitle else title

    val season = tvShowSeasonSeasonNumber
    val episode = episodeNumber
    // The metadata line is shown only when both season and episode numbers exist; otherwise its
    // visibility is left untouched.
    if (season != null && episode != null) {
        metadataTextView.visibility = View.VISIBLE
        metadataTextView.text = context.tr("bingeWatching.episode.metadata")
    }

    val imageUrl = context.getImageUrl(imageUrlPath)
    ResourceLoader.loadImage(imageView, imageUrl)
}

internal fun PlaybackDescriptor.Watched.watchedPositionMillis(): Long {
    // A finished watch resumes from the start, while otherwise seconds become milliseconds, for
    // example 90 becomes 90000.
    if (this.progress.finished) {
        return 0L
    }

    return this.progress.seconds * 1000L
}

@SuppressLint("RestrictedApi")
internal fun resumePositionMillis(
    context: Context,
    s3Config: S3Config,
    bindingContext: BindingContext
): Long {
    // The Watch Next program is consulted only on Android TV; elsewhere, or when no program is
    // found, playback resumes from zero.
    if (!context.isAndroidTv) return 0L

    val videoProgressTracker: WatchNextProgram = ProgressFeature.findWatchNextProgram(context, bindingContext, s3Config)
        ?: return 0L
    val durationMillis: Long = videoProgressTracker.durationMillis.toLong()
    val progressMillis: Long = videoProgressTracker.lastPlaybackPositionMillis.toLong()
    return resolveResumeMillis(durationMillis, progressMillis)
}

internal fun PluginLoader.VideoPlayerSession?.isFullyWatched(markers: PlaybackDescriptor.Markers?): Boolean {
    val currentSession = this ?: return false
    // A duration of 1 or less counts as unknown, and the item is then not treated as fully
    // watched.
    val duration: Long = currentSession.videoPlayer.duration.toLong().takeIf { it > 1L } ?: return false
    // Integer division drops the fraction, so a position of 12999 becomes 12.
    val currentPositionSeconds: Int =
        (currentSession.videoPlayer.currentPosition / 1000).toInt()
    // The fullyWatched marker takes precedence, then the end marker, then a default derived from
    // the player's duration.
    val endSeconds: Int =
        markers?.fullyWatched ?: markers?.end ?: currentSession.defaultEndSeconds(duration)
    val fullyWatchedPosition = currentSession.toMarkerPosition(endSeconds * 1000L)
    return currentPositionSeconds >= fullyWatchedPosition
}

/**
 * With a duration of 100000, progress 99000 meets the 99 percent threshold of 99000.0 and gives 0,
 * while 98000 is returned as is; zero or negative inputs also give 0.
 */
internal fun resolveResumeMillis(durationMillis: Long, progressMillis: Long): Long =
    if (
        durationMillis <= 0 ||
            progressMillis <= 0 ||
            progressMillis >= durationMillis * 0.99
    ) {
        0L
    } else {
        progressMillis
    }

internal fun PlaybackItem.toVideoAdsItem(
    progress: Long
): VideoAds.AdsMetadata {
    val contentItemPlayed: BindingContext =
        GlobalBindingContext.withElement(this.contentItemPlayed)
    // Missing title, duration, rating and genres fall back to an empty string, 0 and an empty
    // list, so the ad metadata is always complete.
    return VideoAds.AdsMetadata(
        videoId = getContentItemPlayed().id,
        title = getContentItemPlayed().title ?: "",
        durationMillis = contentItemPlayed.evaluatePath("item.video.duration") ?: 0,
        parentalRating = contentItemPlayed.evaluatePath<List<Map<String, String>>?>("item.video.parentalRatings")
            .orEmpty()
            .findParentalGuidanceRating()
            ?.second ?: "",
        categories = contentItemPlayed.evaluatePath("item.genres") ?: emptyList(),
        currentTimeMillis = progress,
        contentItem = getContentItemPlayed(),
        advertisements = playbackInfo.advertisements
    )
}

/**
 * Maps the download info into the playbackInfo slot, so downloaded content can go through the same
 * playback path as streamed content.
 */
internal fun DownloadDescriptor.toPlaybackDescriptor(): PlaybackDescriptor = PlaybackDescriptor(
    playbackInfo = this.downloadInfo,
    markers = this.markers,
    events = this.events
)
