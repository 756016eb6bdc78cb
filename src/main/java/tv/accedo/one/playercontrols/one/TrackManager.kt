/*
 * Restores and records a viewer's preferred audio and subtitle tracks on a VideoPlayer. Assigning
 * player moves the listener to the new player, and when playback turns ready with audio or text
 * tracks, a delayed runnable calls restoreTracks. restoreTracks reads the saved preferences, loads
 * and labels tracks through getTracks, matches them with findTrackFormat and applies the matches
 * on the main thread. selectTrack writes each choice back to PlayerPreferences, so every selection
 * becomes the next restore target. tracksByType caches the labeled lists per type, and selectTrack
 * looks tracks up there, so getTracks must have run for a type before a selection of that type can
 * be saved.
 */
package tv.accedo.one.playercontrols.one

import app.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.user2.PlayerPreferences
import app.util.isLocaleTag
import app.binding.createDictionary
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import java.util.Locale
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

class TrackManager(context: Context) {
    var player: VideoPlayer? = null
        set(value) {
            field?.removeListener(playerListener)
            field = value
            if (field != null && field!!.isPlaying) {
                restoreTracks()
            } else {
                field?.addListener(playerListener)
            }
        }

    var controlsProperties = OnePlayerControlsProperties()
    val offLabel = GlobalBindingContext.translate("player.cc.off", "Off")
    val unknownLabel = GlobalBindingContext.translate("player.cc.unknown", "Unknown")
    var trackSelector = PlayerPreferences(context)
    /**
     * Keyed by the track type constant and filled only by getTracks, which replaces the entry on
     * every call.
     */
    var tracksByType = SparseArray<List<VideoPlayer.TrackFormat>>()
    /**
     * A synthetic "off" subtitle entry with index -1. getTracks puts it at the front of non-empty
     * text lists, and its "internal/off" id makes selectTrack clear the subtitle preference.
     */
    val defaultTrack by lazy {
        VideoPlayer.TrackFormat(
            -1,
            "internal/off",
            TRACK_TYPE_TEXT,
            "EN",
            offLabel,
        )
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Restores once right away and again after the player's view processes the posted action.
     */
    private var restoreRunnable = Runnable {
        Logger.info("Player is ready, finding preferred tracks to restore if it's possible.")
        restoreTracks()
        player?.view?.post { restoreTracks() }
    }
    private val playerListener = object : VideoPlayer.PlayerListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playWhenReady) {
                if (playbackState == STATE_READY) {
                    if (hasTrackType(TRACK_TYPE_AUDIO) || hasTrackType(TRACK_TYPE_TEXT)) {
                        // Removing the pending runnable first means that repeated ready events
                        // collapse into a single restore, 2000 ms after the last event.
                        mainHandler.removeCallbacks(restoreRunnable)
                        mainHandler.postDelayed(
                            restoreRunnable,
                            2000,
                        )
                    }
                }
            }
        }
    }

    private fun findTrackFormat(
        id: String,
        language: String,
        displayText: String,
        tracks: List<VideoPlayer.TrackFormat>,
        trackType: Int,
    ): VideoPlayer.TrackFormat? {
        Logger.info("${getTrackTypeName(trackType)} track count: ${tracks.size}, finding good match for id: $id, language: $language, display text: $displayText")
        // Because && binds tighter than ||, this returns null when all three keys are empty or
        // when there are no tracks.
        if (id.isEmpty() && language.isEmpty() && displayText.isEmpty() || tracks.isEmpty()) {
            Logger.info("There is no candidate ${getTrackTypeName(trackType).lowercase()} track to select.")
            return null
        }
        // Matching runs from strict to loose: exact id (skipped for ids starting "index/"), then
        // display text ignoring case, then language ignoring case, then a display text equal to
        // the language's name in the default locale. For example, a saved language "fr" matches a
        // track shown as "French" under an English default locale.
        val foundTrack =
            (if (!id.startsWith("index/")) tracks.firstOrNull { it.id == id } else null) ?: tracks.firstOrNull {
                it.displayText.equals(
                    displayText,
                    ignoreCase = true,
                )
            } ?: tracks.firstOrNull {
                it.language.equals(
                    language,
                    ignoreCase = true,
                )
            } ?: tracks.firstOrNull {
                it.displayText == Locale(
                    language,
                ).displayLanguage
            }
        if (foundTrack == null) {
            Logger.info("There is no candidate ${getTrackTypeName(trackType).lowercase()} track to select.")
        } else {
            Logger.info("Candidate ${getTrackTypeName(trackType).lowercase()} track to select: $foundTrack")
        }
        return foundTrack
    }

    fun getSelectedTrack(trackType: Int): Int {
        return when (trackType) {
            TRACK_TYPE_AUDIO -> player?.getSelectedTrack(trackType) ?: 0
            // Text indices shift by one because of the "off" entry at list position 0. A player
            // value of -1 becomes 0, and with no player the result is also 0.
            TRACK_TYPE_TEXT -> (player?.getSelectedTrack(trackType) ?: -1) + 1
            else -> player?.getSelectedTrack(trackType) ?: -1
        }
    }

    /**
     * Loads the tracks of the given type on the main dispatcher, names them and caches the result.
     */
    suspend fun getTracks(trackType: Int): List<VideoPlayer.TrackFormat> =
        withContext(
            Dispatchers.Main,
        ) {
            // The tracks' own displayText fields are overwritten. Each label comes from the
            // configured format, evaluated on IO, and falls back to getTrackDisplayName when it
            // evaluates blank.
            var list: List<VideoPlayer.TrackFormat> = player?.getTracks(trackType) ?: listOf()
            for (track in list) {
                val text = withContext(Dispatchers.IO) {
                    if (controlsProperties.trackLabelFormat.isNotBlank()) {
                        GlobalBindingContext.withElement(
                            createDictionary("track", track),
                        ).evaluate(controlsProperties.trackLabelFormat)
                    } else {
                        ""
                    }
                }
                track.displayText = text.ifBlank {
                    getTrackDisplayName(
                        track,
                    )
                }
            }
            val contentItemPlayed = player?.playbackItem?.let {
                it.getContentItemPlayed()
            }
            // A track is dropped only when the expression evaluates to exactly "true". Without a
            // played content item, no filtering happens.
            if (controlsProperties.isTrackExcluded.isNotBlank() && contentItemPlayed != null) {
                val bindingContext = GlobalBindingContext.withElement(contentItemPlayed)
                val applyList = mutableListOf<VideoPlayer.TrackFormat>()
                for (track in list) {
                    if ("true" != bindingContext.withElement(createDictionary("track", track))
                            .evaluate(controlsProperties.isTrackExcluded)
                    ) {
                        applyList.add(track)
                    }
                }
                list = applyList
            }
            // An empty text list stays empty, so the "off" entry never appears alone.
            if (list.isNotEmpty() && trackType == TRACK_TYPE_TEXT) {
                list = list.toMutableList().apply { add(0, defaultTrack) }.toList()
            }
            tracksByType.put(trackType, list)
            list
        }

    fun hasTrackType(trackType: Int): Boolean {
        return (player?.getTrackCount(trackType) ?: 0) > 0
    }

    fun restoreTracks(): Job =
        GlobalScope.launch(
            Dispatchers.IO,
        ) {
            val preferredSubtitles = trackSelector.getPreferredSubtitle()
            val preferredAudio = trackSelector.getPreferredAudio()
            // A cached list is reused unless it is null or empty, in which case the tracks are
            // loaded again. The cache is read on the main dispatcher, where getTracks writes it.
            val textCandidates =
                withContext(Dispatchers.Main) { tracksByType.get(TRACK_TYPE_TEXT) }.let { if (!it.isNullOrEmpty()) it else getTracks(TRACK_TYPE_TEXT) }
            val audioCandidates =
                withContext(Dispatchers.Main) { tracksByType.get(TRACK_TYPE_AUDIO) }.let { if (!it.isNullOrEmpty()) it else getTracks(TRACK_TYPE_AUDIO) }
            val textCandidate =
                findTrackFormat(
                    preferredSubtitles.first,
                    preferredSubtitles.second,
                    preferredSubtitles.third,
                    textCandidates,
                    TRACK_TYPE_TEXT,
                )
            val audioCandidate =
                findTrackFormat(
                    preferredAudio.first,
                    preferredAudio.second,
                    preferredAudio.third,
                    audioCandidates,
                    TRACK_TYPE_AUDIO,
                )
            // Subtitles are applied before audio. Each selectTrack call also saves the preference
            // again, or clears it if the index is missing from the cache.
            withContext(
                Dispatchers.Main,
            ) {
                if (textCandidate != null) {
                    selectTrack(TRACK_TYPE_TEXT, textCandidate.index)
                } else {
                    Logger.warn("Candidate subtitle track is null, ignoring to restore selected subtitle.")
                }
                if (audioCandidate != null) {
                    selectTrack(TRACK_TYPE_AUDIO, audioCandidate.index)
                } else {
                    Logger.warn("Candidate audio track is null, ignoring to restore selected audio track.")
                }
            }
        }

    fun selectTrack(
        trackType: Int,
        selectedTrack: Int,
    ) {
        player?.setSelectedTrack(trackType, selectedTrack)
        // The lookup matches the track's index field, not its position in the list.
        val track = tracksByType.get(trackType)?.firstOrNull { it.index == selectedTrack }
        Logger.info("Selected ${getTrackTypeName(trackType).lowercase()} track: $track")
        when (trackType) {
            TRACK_TYPE_TEXT -> {
                // Choosing the "off" entry, or an index not in the cache, clears the saved
                // subtitle.
                if (track != null && track.id != "internal/off") {
                    trackSelector.savePreferredSubtitle(
                        track.id,
                        track.language,
                        track.displayText,
                    )
                } else {
                    trackSelector.clearPreferredSubtitle()
                }
            }

            TRACK_TYPE_AUDIO -> {
                // This is non-null only when a cached track has this index. Otherwise the audio
                // preference is cleared.
                if (track?.id != null) {
                    trackSelector.savePreferredAudio(track.id, track.language, track.displayText)
                } else {
                    trackSelector.clearPreferredAudio()
                }
            }
        }
    }

    /**
     * Builds a readable name for the track from its label or language, marking closed captions with "(CC)".
     */
    fun getTrackDisplayName(track: VideoPlayer.TrackFormat): String {
        var lang =
            when {
                // Name precedence: a label that is a locale tag becomes its language name (for
                // example "de" becomes "German"), any other non-blank label is used as is, and
                // otherwise the language tag's name is used.
                track.label.isLocaleTag() -> Locale.forLanguageTag(track.label).displayLanguage

                track.label.isNotBlank() -> track.label

                track.language.isNotEmpty() -> Locale.forLanguageTag(track.language).displayLanguage

                else -> unknownLabel
            }
        // A tag whose display name resolves blank also falls back to unknownLabel.
        if (lang.isBlank()) {
            lang = unknownLabel
        }
        val audioNaming = player?.videoStream?.playerFeatures?.audioTracks?.namingBehavior
        val subtitleNaming = player?.videoStream?.playerFeatures?.subtitleTracks?.namingBehavior
        // USE_AS_PROVIDED returns the raw label, even when it is blank, and skips both the
        // computed name and the CC marker.
        if (track.trackType == TRACK_TYPE_TEXT && subtitleNaming == VideoStream.PlayerFeatures.NamingBehavior.USE_AS_PROVIDED) {
            return track.label
        } else if (track.trackType == TRACK_TYPE_AUDIO && audioNaming == VideoStream.PlayerFeatures.NamingBehavior.USE_AS_PROVIDED) {
            return track.label
        }
        var messageCC = ""
        if (track.trackType == TRACK_TYPE_TEXT) {
            // A CEA-608 mime type or an external subtitle of kind CLOSED_CAPTION marks the track
            // as closed captions.
            messageCC =
                if (track.mimeType == "application/cea-608" || track.externalSubtitle?.kind == "CLOSED_CAPTION") {
                    "(CC)"
                } else {
                    ""
                }
        }
        // trim drops the trailing space when there is no marker, so the result reads "English" or
        // "English (CC)".
        return "$lang $messageCC".trim()
    }

    /**
     * Used only to build log messages.
     */
    private fun getTrackTypeName(trackType: Int): String {
        return when (trackType) {
            TRACK_TYPE_TEXT -> "Text"
            TRACK_TYPE_AUDIO -> "Audio"
            else -> "Unknown"
        }
    }

    companion object {
        /**
         * These are compared against values returned by VideoPlayer. TRACK_TYPE_TEXT and
         * STATE_READY share the value 3 but are checked in different places.
         */
        private const val TRACK_TYPE_AUDIO = 1
        private const val TRACK_TYPE_TEXT = 3
        private const val STATE_READY = 3
    }
}
