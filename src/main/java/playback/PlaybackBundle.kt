package playback

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import tv.accedo.one.core.model.ItemSearchParams

/**
 * The arguments of the player destination (videoPlayerDestination): the item to play, its type,
 * the episode search and an optional start position in milliseconds (negative: resume from the
 * watch history).
 */
data class PlaybackBundle(
    val contentId: String,
    val type: String,
    val extras: ItemSearchParams = ItemSearchParams(),
    val startPosition: Long = -1L,
) {
    fun toBundle(): Bundle = bundleOf(
        KEY_CONTENT_ID to contentId,
        KEY_TYPE to type,
        KEY_EXTRAS to extras,
        KEY_START_POSITION to startPosition,
    )

    companion object {
        private const val KEY_CONTENT_ID = "contentId"
        private const val KEY_TYPE = "type"
        private const val KEY_EXTRAS = "extras"
        private const val KEY_START_POSITION = "startPosition"

        @JvmStatic
        fun fromBundle(bundle: Bundle): PlaybackBundle {
            bundle.classLoader = ItemSearchParams::class.java.classLoader
            @Suppress("DEPRECATION")
            return PlaybackBundle(
                contentId = bundle.getString(KEY_CONTENT_ID).orEmpty(),
                type = bundle.getString(KEY_TYPE).orEmpty(),
                extras = bundle.getParcelable(KEY_EXTRAS) ?: ItemSearchParams(),
                startPosition = bundle.getLong(KEY_START_POSITION, -1L),
            )
        }
    }
}

/**
 * The player fragment's view of [PlaybackBundle], read through navArgs().
 */
class PlaybackArgs(private val bundle: PlaybackBundle) : NavArgs {
    fun contentId(): String = bundle.contentId

    fun type(): String = bundle.type

    fun extras(): ItemSearchParams = bundle.extras

    fun startPosition(): Long = bundle.startPosition

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PlaybackArgs = PlaybackArgs(PlaybackBundle.fromBundle(bundle))
    }
}
