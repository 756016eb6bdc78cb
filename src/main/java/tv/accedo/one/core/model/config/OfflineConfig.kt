/*
 * Serializable offline settings: an enabled flag, a key, and nested template strings for showing
 * downloaded items.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class OfflineConfig(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: Properties = Properties()
){
    @Serializable
    data class Properties(
        val itemImage: String = "",
        val expirationFormat: String = "{{ download.expiresAtEpoch | date: '%m/%d'}}",
        val durationFormat: String =  "{% if item.video.duration >= 3600 %}{{item.video.duration | dateUTC: '%kh %Mmin'}}{% else %}{{item.video.duration | dateUTC: '%Mmin'}}{% endif %}"
    )
}
