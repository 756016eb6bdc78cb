/*
 * Holds the serializable watch-next settings: an on/off flag, a key, and a nested set of template
 * strings that point at item fields, with defaults for every value.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * Every parameter has a default, so decoding input that omits a field yields a disabled feature,
 * an empty key and default properties.
 */
@Serializable data class WatchNext(val enabled: Boolean = false, val key: String = "", val properties: Properties = Properties()) {

    /**
     * Most defaults use double-brace placeholders, but posterImage, rating and genre default to
     * bare paths.
     */
    @Serializable
    data class Properties(
        val itemId: String = "{{item.id}}"
        , val title: String = "{{item.title}}"
        , val description: String = "{{item.shortDescription}}"
        , val subType: String = "{{item.subtype}}"
        , val duration: String = "{{item.video.duration}}"
        , val posterImage: String = "item.images.still.wide"
        , val releaseDate: String = "{{item.releaseDate}}"
        , val rating: String = "item.video.parentalRatings"
        , val genre: String = "item.genres"
        , val seriesId: String = "{{item.tvShow.id}}"
        , val seriesName: String = "{{item.tvShow.title}}"
        , val seasonId: String = "{{item.tvShowSeason.id}}"
        , val seasonTitle: String = "{{item.tvShowSeason.title}}"
        , val seasonNumber: String = "{{item.tvShowSeason.season.number}}"
        , val next: String = "{{item.refs.next}}"
    )

}
