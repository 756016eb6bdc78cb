/*
 * Models the playback data for one content item: streams, audio, subtitles, ads, reference
 * strings, watch progress and timing markers. Every field has a default, so missing fields
 * deserialize with kotlinx.serialization to empty strings, zeros or empty lists. Markers and their
 * chapter entries build display strings lazily with Android's DateUtils on first access and then
 * reuse them. A companion extension on advertisement lists reports whether any ad is inserted
 * server-side.
 */
package tv.accedo.one.core.model.content

import android.text.format.DateUtils
import app.util.normalizeChapters
import kotlinx.serialization.Serializable

@Serializable
data class PlaybackDescriptor(
    val playbackInfo: PlaybackInfo = PlaybackInfo(),
    val refs: Refs = Refs(),
    val watched: Watched = Watched(),
    val markers: Markers = Markers(),
    val events: Events = Events(),
) {
    @Serializable
    data class Refs(
        val self: String = "",
        val next: String = "",
        val beacon: String = "",
        val interrupt: String = "",
        val resume: String = "",
    )

    @Serializable
    data class Watched(
        val date: String = "",
        val progress: Progress = Progress(),
    ) {
        @Serializable
        data class Progress(
            val percentage: Int = 0,
            val seconds: Int = 0,
            val finished: Boolean = false,
        )
    }

    @Serializable
    data class Markers(
        val end: Int = 0,
        val fullyWatched: Int? = null,
        val cues: List<ChapterMarker> = emptyList(),
    ) {
        /**
         * Computed once from cues on first access, so later reads reuse the same normalized list.
         */
        val chapters: List<ChapterMarker> by lazy {
            cues.normalizeChapters()
        }

        /**
         * end is passed as seconds; for example, 3725 formats as "1:02:05".
         */
        val endPretty: String by lazy {
            DateUtils.formatElapsedTime(end.toLong())
        }
        /**
         * Stays null when fullyWatched is null, so callers must handle the missing case.
         */
        val fullyWatchedPretty: String? by lazy {
            fullyWatched?.let {
                DateUtils.formatElapsedTime(it.toLong())
            }
        }

        @Serializable
        data class ChapterMarker(
            val duration: String = "",
            val startMs: Long = 0,
            val endMs: Long = 0,
            val skippable: Boolean = false,
            val type: String = "",
        ) {
            /**
             * Computed once at construction from the two millisecond bounds; it is negative if
             * endMs is less than startMs.
             */
            val durationMillis = endMs - startMs

            /**
             * Integer division drops the sub-second part: 90500 ms becomes 90 s, shown as "01:30".
             */
            val startMsPretty: String by lazy {
                DateUtils.formatElapsedTime(startMs / 1000)
            }
            val endMsPretty: String by lazy {
                DateUtils.formatElapsedTime(endMs / 1000)
            }

            companion object {
                const val TYPE_NONE = "NONE"
            }
        }
    }

    @Serializable
    data class PlaybackInfo(
        val videoStreams: List<VideoStream> = emptyList(),
        val audioTracks: List<AudioTrack> = emptyList(),
        val subtitles: List<Subtitle> = emptyList(),
        /**
         * Advertisement, see [Advertisement] and it's subclasses.
         */
        val advertisements: List<Advertisement> = emptyList(),
    ) {
        companion object {
            /**
             * True if any ad is a Google IMA DAI ad or a generic Brightcove SSAI ad.
             */
            fun List<Advertisement>.isServerSideAdInsertion() = any {
                // && binds tighter than ||, so the bundle check applies only to generic ads, and
                // any IMA DAI ad matches on its own.
                it is AdvertisementGoogleImaDai || it is AdvertisementGeneric && it.generic.bundleIdentifier == "tv.accedo.brightcove.ssai"
            }
        }
    }
}
