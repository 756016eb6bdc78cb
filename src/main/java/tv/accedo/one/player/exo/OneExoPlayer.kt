/*
 * Wraps one ExoPlayer behind the VideoPlayer plugin interface and mirrors its state into a media
 * session. setMedia picks a playable stream, uses an offline copy when the device has no network,
 * and prepares the player. The listener registered in init then sends state, error, seek and
 * metadata events to every PlayerListener, and notifyState refreshes the session's playback state.
 * The track methods number only the supported tracks of a type, across all its groups, so
 * getTracks, getSelectedTrack and setSelectedTrack share one flat index. After release, neither
 * the player nor the session is usable.
 */
package tv.accedo.one.player.exo

import android.content.Context
import android.net.Uri
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Size
import android.view.SurfaceView
import android.view.View
import app.util.isNetworkConnected
import brightcove.findVideoById
import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.event.EventEmitterImpl
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerLibraryInfo
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.util.MimeTypes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.player.brightcove.offline.OneBrightcoveDownloadManager

/**
 * The player plugin over ExoPlayer ("exo"; the config keys vdk and native map to it). PluginLoader
 * finds this class through the string resource player_exo and creates it with [FACTORY].
 */
class OneExoPlayer(private val context: Context) : VideoPlayer {

    /**
     * Built once for each plugin instance. Every other member reads or drives this player until
     * release.
     */
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    /**
     * A linked set notifies listeners in the order they were added, and adding the same listener
     * twice keeps only one entry.
     */
    override val playerListeners: MutableSet<VideoPlayer.PlayerListener> = linkedSetOf()

    /**
     * The surface is attached to the player as soon as it is created, so video renders into
     * whatever view the host puts on screen.
     */
    override val view: View = SurfaceView(context).also { exoPlayer.setVideoSurfaceView(it) }

    /**
     * Transport controls from the session are routed back to this player. Play goes through start,
     * so an item that has ended restarts from its default position.
     */
    override val mediaSession: MediaSessionCompat = MediaSessionCompat(context, "OneExoPlayer").apply {
        setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() = start()
            override fun onPause() = pause()
            override fun onSeekTo(pos: Long) = exoPlayer.seekTo(pos)
            override fun onCustomAction(action: String?, extras: android.os.Bundle?) {
                // Looks up the action string among the actions last given to
                // setMediaSessionCustomActions. An unknown action, or one without a callback, does
                // nothing.
                customActions.firstOrNull { it.action == action }?.callback?.invoke()
            }
        })
        // The session is active from construction, before any media is set.
        isActive = true
    }

    /**
     * It is only read later, from callbacks and updateSessionState, so declaring it after
     * mediaSession does no harm. setMediaSessionCustomActions replaces the whole list.
     */
    private var customActions: List<VideoPlayer.MediaSessionCustomAction> = emptyList()

    /**
     * setMedia sets this and playbackItem together, and clearMedia clears them together. Outside
     * code can only read them.
     */
    override var videoStream: VideoStream? = null
        private set
    override var playbackItem: PlaybackItem? = null
        private set

    override val version: String get() = ExoPlayerLibraryInfo.VERSION
    override val name: String get() = "exo"
    /**
     * The format-based values fall back to 0 while no video format is known.
     */
    override val frameRate: Float get() = exoPlayer.videoFormat?.frameRate ?: 0f
    override val size: Size get() = exoPlayer.videoSize.let { Size(it.width, it.height) }
    override val averageBitrate: Long get() = exoPlayer.videoFormat?.averageBitrate?.toLong() ?: 0L
    override val bitrate: Long get() = exoPlayer.videoFormat?.bitrate?.toLong() ?: 0L
    /**
     * No ads are built into this player, so the list is always empty.
     */
    override val builtInVideoAds: List<VideoAds> get() = emptyList()
    override val maxScaleFactor: Float get() = 1f

    /**
     * Counts as live only near the live edge: the offset must be unknown or at most LIVE_EDGE_MS.
     * For example, 10 000 ms behind is live, while 20 000 ms behind after a seek back is not.
     */
    override val isLive: Boolean
        get() = exoPlayer.isCurrentMediaItemLive && exoPlayer.currentLiveOffset.let { it == C.TIME_UNSET || it <= LIVE_EDGE_MS }

    /**
     * Gives the wall-clock time of the playhead as the window start time plus the position, for
     * example a start of 1 000 000 plus a position of 30 000 gives 1 030 000. An empty timeline,
     * or a window without a start time, falls back to the device clock.
     */
    override val currentUnixTimeMs: Long
        get() = exoPlayer.currentTimeline.takeIf { !it.isEmpty }
            ?.getWindow(exoPlayer.currentMediaItemIndex, com.google.android.exoplayer2.Timeline.Window())
            ?.windowStartTimeMs?.takeIf { it != C.TIME_UNSET }?.plus(exoPlayer.currentPosition)
            ?: System.currentTimeMillis()

    init {
        // One listener serves the player's whole lifetime and turns player callbacks into
        // PlayerListener calls.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) = notifyState()
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = notifyState()
            override fun onPlayerError(error: PlaybackException) {
                // Iterates over a copy, so a listener can add or remove listeners while it is
                // being notified.
                playerListeners.toList().forEach { it.onPlayerError(error) }
            }
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Only seeks are reported. Auto-transitions and other discontinuities are ignored.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    playerListeners.toList().forEach { it.onSeekCompleted(oldPosition.positionMs, newPosition.positionMs) }
                }
            }
            override fun onMetadata(metadata: Metadata) {
                // Each entry is sent separately, so one Metadata with three entries gives each
                // listener three onId3Data calls.
                for (i in 0 until metadata.length()) {
                    val entry = metadata.get(i).toString()
                    playerListeners.toList().forEach { it.onId3Data(entry) }
                }
            }
        })
    }

    /**
     * Checks the branches in order. Idle becomes error when the player holds an error, and none
     * otherwise. Buffering and ended map directly. Only the ready state is split by playWhenReady
     * into playing or paused.
     */
    private fun notifyState() {
        val state = when {
            exoPlayer.playbackState == Player.STATE_IDLE ->
                if (exoPlayer.playerError != null) PlaybackStateCompat.STATE_ERROR else PlaybackStateCompat.STATE_NONE
            exoPlayer.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            exoPlayer.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            exoPlayer.playWhenReady -> PlaybackStateCompat.STATE_PLAYING
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        updateSessionState(state)
        // Listeners get the raw ExoPlayer values, not the session state.
        playerListeners.toList().forEach { it.onPlayerStateChanged(exoPlayer.playWhenReady, exoPlayer.playbackState) }
    }

    private fun updateSessionState(state: Int) {
        // The state is rebuilt from scratch each time, so actions dropped from customActions also
        // leave the session. The speed is fixed at 1.
        val builder = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO)
            .setState(state, exoPlayer.currentPosition, 1f)
        customActions.forEach { builder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(it.action, it.name, it.icon).setExtras(it.extras).build()) }
        mediaSession.setPlaybackState(builder.build())
    }

    override fun setMediaVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    /**
     * Switches to the main thread before it touches the player, so callers may invoke it from any
     * dispatcher.
     */
    override suspend fun setMedia(
        playbackItem: PlaybackItem,
        autoplay: Boolean,
        startTime: Long,
        mediaMetadata: VideoAds.AdsMetadata?
    ) = withContext(Dispatchers.Main) {
        val info = playbackItem.playbackInfo
        // Takes the first stream that has a non-blank URL and a type in PLAYABLE. If no stream
        // qualifies, it throws before any state changes, so the previous item stays loaded.
        val stream = info.videoStreams.firstOrNull { it.url.isNotBlank() && it.streamType in PLAYABLE }
            ?: throw IllegalStateException("No playable video stream")
        this@OneExoPlayer.playbackItem = playbackItem
        videoStream = stream
        // Subtitles with blank URLs are dropped. A type with no known MIME type falls back to
        // WebVTT.
        val subtitles = info.subtitles.filter { it.url.isNotBlank() }.map {
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                .setMimeType(it.type.toMimeType().ifEmpty { MimeTypes.TEXT_VTT })
                .setLanguage(it.languageCode)
                .setLabel(it.label)
                .build()
        }
        // HLS and DASH get explicit MIME types. HTTP and UNKNOWN pass null, which leaves ExoPlayer
        // to infer the format from the URI.
        val mimeType = when (stream.streamType) {
            VideoStream.StreamType.HLS -> MimeTypes.APPLICATION_M3U8
            VideoStream.StreamType.DASH -> MimeTypes.APPLICATION_MPD
            else -> null
        }
        // The offline copy replaces the stream URL only when the device is offline and the catalog
        // finds a copy for the content id.
        val url = offlineCopy(playbackItem.contentItem.id) ?: stream.url
        val item = MediaItem.Builder().setUri(url).setMimeType(mimeType)
            .setSubtitleConfigurations(subtitles).build()
        // Starts at startTime in milliseconds. prepare comes last, so loading starts with the
        // final item and play-when-ready flag.
        exoPlayer.setMediaItem(item, startTime)
        exoPlayer.playWhenReady = autoplay
        exoPlayer.prepare()
    }

    /** Offline, the item's copy that the offline catalog keeps; it plays in place of the download descriptor's online URL. */
    private suspend fun offlineCopy(itemId: String): String? = if (context.isNetworkConnected()) null else
        OfflineCatalog.Builder(context, EventEmitterImpl(), "")
            .setDownloadFileCreator { File(context.filesDir, OneBrightcoveDownloadManager.OFFLINE_FOLDER) }
            .build().findVideoById(itemId)?.firstSourceUrl

    /**
     * Calling notifyState republishes the session state at once, so the new actions appear without
     * waiting for a player event.
     */
    override fun setMediaSessionCustomActions(actions: List<VideoPlayer.MediaSessionCustomAction>) {
        customActions = actions
        notifyState()
    }

    override fun seekToLive() {
        exoPlayer.seekToDefaultPosition()
    }

    override fun setPlayerConfiguration(playerConfig: JsonElement) {
        // The exo player has no configurable properties.
    }

    /**
     * Listeners and the session stay in place, so the same instance can take new media through
     * setMedia.
     */
    override fun clearMedia() {
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        playbackItem = null
        videoStream = null
    }

    /** Destroys the underlying player and the media session. */
    fun release() {
        // The session is released before the player, and this instance can't be reused afterwards.
        mediaSession.release()
        exoPlayer.release()
    }

    // region tracks: trackType is C.TRACK_TYPE_AUDIO (1), VIDEO (2) or TEXT (3)

    private fun groups(trackType: Int) = exoPlayer.currentTracks.groups.filter { it.type == trackType }

    /**
     * Flattens the supported tracks of a type into (group, track) pairs, in group order. For
     * example, groups of 2 and 3 tracks, where the first group's second track is unsupported, give
     * flat indices 0 to 3.
     */
    private fun flatTracks(trackType: Int): List<Pair<TrackGroup, Int>> =
        groups(trackType).flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g.mediaTrackGroup to it } }

    /**
     * index is the flat position. A format without an id uses that position as its id.
     */
    override fun getTracks(trackType: Int): List<VideoPlayer.TrackFormat> =
        flatTracks(trackType).mapIndexed { index, (group, i) ->
            val format = group.getFormat(i)
            VideoPlayer.TrackFormat(
                index = index,
                id = format.id ?: "$index",
                trackType = trackType,
                language = format.language.orEmpty(),
                label = format.label.orEmpty(),
                mimeType = format.sampleMimeType.orEmpty(),
                originalFormat = format
            )
        }

    /**
     * Walks the same supported tracks in the same order as flatTracks. Returns the flat index of
     * the first selected track, or -1 when none is selected, as when the type is disabled.
     */
    override fun getSelectedTrack(trackType: Int): Int {
        var index = 0
        groups(trackType).forEach { g ->
            for (i in 0 until g.length) {
                if (!g.isTrackSupported(i)) continue
                if (g.isTrackSelected(i)) return index
                index++
            }
        }
        return -1
    }

    override fun getTrackCount(trackType: Int): Int = flatTracks(trackType).size

    /**
     * An index outside the flat list, such as -1, disables the type and drops its overrides. A
     * valid index re-enables the type and pins it to that track. Both paths build on the current
     * parameters, so other track types keep their settings.
     */
    override fun setSelectedTrack(trackType: Int, selectedTrack: Int) {
        val builder = exoPlayer.trackSelectionParameters.buildUpon()
        val track = flatTracks(trackType).getOrNull(selectedTrack)
        if (track == null) {
            builder.clearOverridesOfType(trackType).setTrackTypeDisabled(trackType, true)
        } else {
            builder.setTrackTypeDisabled(trackType, false)
                .setOverrideForType(TrackSelectionOverride(track.first, track.second))
        }
        exoPlayer.trackSelectionParameters = builder.build()
    }

    // endregion

    // region MediaPlayerControl

    override fun start() {
        // Once playback has ended, play alone would not restart it, so the player first seeks to
        // the default position.
        if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekToDefaultPosition()
        exoPlayer.play()
    }

    override fun pause() = exoPlayer.pause()

    /**
     * An unknown duration, such as before preparation, is reported as 0.
     */
    override fun getDuration(): Int = exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.toInt() ?: 0

    override fun getCurrentPosition(): Int = exoPlayer.currentPosition.toInt()

    override fun seekTo(pos: Int) = exoPlayer.seekTo(pos.toLong())

    override fun isPlaying(): Boolean = exoPlayer.isPlaying

    override fun getBufferPercentage(): Int = exoPlayer.bufferedPercentage

    override fun canPause(): Boolean = true

    /**
     * Both directions use the same flag, so an item is seekable either way or not at all.
     */
    override fun canSeekBackward(): Boolean = exoPlayer.isCurrentMediaItemSeekable

    override fun canSeekForward(): Boolean = exoPlayer.isCurrentMediaItemSeekable

    override fun getAudioSessionId(): Int = exoPlayer.audioSessionId

    // endregion

    companion object {
        /**
         * The furthest distance behind the live edge that isLive still counts as live.
         */
        private const val LIVE_EDGE_MS = 15_000L

        /**
         * The stream types that setMedia accepts. A stream of any other type is passed over.
         */
        private val PLAYABLE = setOf(
            VideoStream.StreamType.HTTP, VideoStream.StreamType.HLS, VideoStream.StreamType.DASH, VideoStream.StreamType.UNKNOWN
        )

        /**
         * JvmField exposes FACTORY as a static field that Java code can read.
         */
        @JvmField
        val FACTORY = VideoPlayer.VideoPlayerFactory { context -> OneExoPlayer(context) }
    }
}
