/*
 * Wraps a loosely typed content map and exposes typed, read-only views of its fields. The class is
 * itself a HashMap of string keys to arbitrary values, so there is no separate backing store. Each
 * property recomputes its value from the map on every access, so later edits to the map show up at
 * once. Schedule times come either from epoch-second fields scaled to milliseconds or from date
 * strings parsed by toEpoch. ContentItemSerializer builds instances from JSON and writes them back
 * out.
 */
package tv.accedo.one.core.model.content

import app.binding.DictionaryNode
import kotlinx.serialization.Serializable
import app.logging.Logger
import app.util.createUtcFormat

/**
 * The annotation routes serialization through ContentItemSerializer, which hands the decoded map
 * to the secondary constructor.
 */
@Serializable(with = ContentItemSerializer::class)
open class ContentItem() : HashMap<String, Any?>(), DictionaryNode {

    /**
     * Copies the top-level entries of contentMap into this map, so later changes to contentMap
     * itself are not reflected here.
     */
    constructor(contentMap: Map<String, Any?>) : this() {
        putAll(contentMap)
    }

    companion object {
        const val SUBTYPE_GENERIC = "GENERIC"
        const val SUBTYPE_VIDEO = "VIDEO"
        const val SUBTYPE_TV_SHOW = "TV_SHOW"
        const val SUBTYPE_TV_SHOW_SEASON = "TV_SHOW_SEASON"
        const val SUBTYPE_TV_SHOW_EPISODE = "TV_SHOW_EPISODE"
        const val SUBTYPE_LIVE_CHANNEL = "LIVE_CHANNEL"
        const val SUBTYPE_LIVE_PROGRAM = "LIVE_PROGRAM"

        const val TYPE_ITEM = "ITEM"
        const val TYPE_COLLECTION = "COLLECTION"

        // Subtypes that are treated as live content
        val LIVE_SUBTYPES = setOf(SUBTYPE_LIVE_CHANNEL, SUBTYPE_LIVE_PROGRAM)

        /**
         * Turns a date string into epoch milliseconds, returning 0 when the parser yields no date
         * or throws.
         */
        private fun toEpoch(dateString: String): Long {
            return try {
                // Time returns in ms
                createUtcFormat().parse(dateString)?.time ?: 0
            } catch (ex: Exception) {
                // The exception is logged and swallowed, so a malformed date behaves like a
                // missing one for the epoch properties.
                Logger.error(ex, "Error while parsing date: $dateString")
                0
            }
        }
    }

    /**
     * Returns this instance, so every property below reads straight from the map.
     */
    override val dictionary: ContentItem
        get() = this

    override val rootKey: String get() = "item"

    /**
     * Gives an empty string when "id" is absent or not a String; a numeric id is not converted.
     */
    val id: String
        get() = dictionary.get("id") as? String ?: ""

    val subtype: String?
        get() = dictionary.get("subtype") as? String

    val title: String?
        get() = dictionary.get("title") as? String

    val description: String?
        get() = dictionary.get("description") as? String

    val type: String
        get() = dictionary.get("type") as? String ?: ""

    /**
     * Reads the path links, parents, trailer, type and falls back to an empty string when the
     * result is not a String.
     */
    val parentType: String
        get() = dictionary.get("links").get("parents").get("trailer").get("type") as? String ?: ""

    val parentId: String
        get() = dictionary.get("links").get("parents").get("trailer").get("id") as? String ?: ""

    /**
     * False when subtype is null; true only for LIVE_CHANNEL or LIVE_PROGRAM.
     */
    val isLive: Boolean
        get() = subtype?.let { LIVE_SUBTYPES.contains(it) } ?: false

    /**
     * Accepts any value whose text form is an integer, so both 3 and "3" give 3; other text gives
     * null.
     */
    val index: Int?
        get() = dictionary.get("index")?.toString()?.toIntOrNull()

    /**
     * Takes the url of the first portrait poster, at index 0, and keeps whatever type it has.
     */
    val imagePoster: Any?
        get() = dictionary.get("images").get("poster").get("portrait").get(0).get("url")

    val imageStill: Any?
        get() = dictionary.get("images").get("still").get("landscape").get(0).get("url")

    val imageThumbnail: Any?
        get() = dictionary.get("images").get("thumbnail").get("portrait").get(0).get("url")

    val videoPlayback: String?
        get() = dictionary.get("video").get("playback") as? String

    /**
     * Uses toInt rather than toIntOrNull, so non-integer text throws NumberFormatException instead
     * of giving null.
     */
    val videoDuration: Int?
        get() = dictionary.get("video").get("duration")?.toString()?.toInt()

    val videoEntitlementTags: List<String>?
        get() = dictionary.get("video").get("entitlementTags") as? List<String>

    val videoWatchedDate: String?
        get() = dictionary.get("video").get("watched").get("date") as? String

    val videoWatchedProgressPercentage: Int?
        get() = dictionary.get("video").get("watched").get("progress").get("percentage")?.toString()?.toInt()

    val videoWatchedProgressSeconds: String?
        get() = dictionary.get("video").get("watched").get("progress").get("seconds") as? String

    val seasonEpisodeCount: Int?
        get() = dictionary.get("season").get("episodeCount")?.toString()?.toInt()

    val seasonNumber: Int?
        get() = dictionary.get("season").get("number")?.toString()?.toInt()

    val showSeasonCount: Int?
        get() = dictionary.get("show").get("seasonCount")?.toString()?.toInt()

    val tvShowSeasonSeasonNumber: Int?
        get() = dictionary.get("tvShowSeason").get("season").get("number")?.toString()?.toInt()

    val tvShowId: String?
        get() = dictionary.get("tvShow").get("id") as? String

    val tvShowTitle: String?
        get() = dictionary.get("tvShow").get("title") as? String

    val episodeNumber: Int?
        get() = dictionary.get("episode").get("number")?.toString()?.toInt()

    val refsNext: String?
        get() = dictionary.get("refs").get("next") as? String

    val refsShare: String?
        get() = dictionary.get("refs").get("share") as? String

    /**
     * Calls toString, so any non-null value becomes text; null gives an empty string.
     */
    val scheduleAirTime: String
        get() = dictionary.get("scheduleAirTime")?.toString() ?: ""

    val scheduleDescription: String
        get() = dictionary.get("scheduleDescription")?.toString() ?: ""

    val scheduleDuration: String
        get() = dictionary.get("scheduleDuration")?.toString() ?: ""

    val scheduleImageUrl: String
        get() = dictionary.get("scheduleImageUrl")?.toString() ?: ""

    val scheduleTitle: String
        get() = dictionary.get("scheduleTitle")?.toString() ?: ""

    val scheduleEndsAt: String?
        get() = dictionary.get("schedule").get("endsAt") as? String

    // Epoch values are given in seconds; falls back to parsing the date string
    val scheduleEndsAtEpoch: Long
        get() = dictionary.get("schedule").get("endsAtEpoch")?.let {
            // A value of 1500 becomes 1500000 ms. Text that is not a long gives null here, so the
            // code falls back to parsing scheduleEndsAt, and then to 0.
            it.toString().toLongOrNull()?.let { it * 1000 }
        } ?: scheduleEndsAt?.let { toEpoch(it) } ?: 0

    val scheduleStartsAt: String?
        get() = dictionary.get("schedule").get("startsAt") as? String

    val scheduleStartsAtEpoch: Long
        get() = dictionary.get("schedule").get("startsAtEpoch")?.let {
            // Applies the same scaling and fallback chain as scheduleEndsAtEpoch, using startsAt.
            it.toString().toLongOrNull()?.let { it * 1000 }
        } ?: scheduleStartsAt?.let { toEpoch(it) } ?: 0

    val schedulePlayableAfterBroadcast: Boolean
        get() = dictionary.get("schedule").get("playableAfterBroadcast") as? Boolean ?: false

    val schedulePlayableBeforeBroadcast: Boolean
        get() = dictionary.get("schedule").get("playableBeforeBroadcast") as? Boolean ?: false

    /**
     * Unlike videoWatchedProgressPercentage, this keeps only values that are already Int or
     * Boolean; a percentage stored as "50" or as a Long becomes 0.
     */
    val progress: PlaybackDescriptor.Watched.Progress
        get() = dictionary.get("video").get("watched").get("progress")?.let { progress ->
            PlaybackDescriptor.Watched.Progress(
                percentage = progress["percentage"] as? Int ?: 0,
                seconds = progress["seconds"] as? Int ?: 0,
                finished = progress["finished"] as? Boolean ?: false
            )
        } ?: run {
            // Without a progress entry, the result is a Progress built with its default values.
            PlaybackDescriptor.Watched.Progress()
        }

    val isTrailer: Boolean
        get() = dictionary.get("attributes").get("trailer") as? Boolean ?: false
}
