/*
 * Serializable watch-history config: disabled, with an empty key and a progress update interval of
 * 15 when fields are absent.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class WatchHistory(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: Properties = Properties()
) {
    @Serializable
    data class Properties(
        val playbackProgressUpdateInterval: Int = 15
    )
}
