/*
 * Holds player-control settings decoded with kotlinx.serialization, mapping keys like allowScaling
 * onto these property names; missing keys take the defaults, so timeshift stays allowed.
 */
package tv.accedo.one.playercontrols.one

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OnePlayerControlsProperties(
    @SerialName("allowScaling")
    val isScalingAllowed: Boolean = false,
    @SerialName("tvRestartButtonEnabled")
    val isTvRestartButtonEnabled: Boolean = false,
    @SerialName("allowTimeshift")
    val isTimeshiftAllowed: Boolean = true,
    val trackLabelFormat: String = "",
    @SerialName("excludeTrack")
    val isTrackExcluded: String = ""
)
