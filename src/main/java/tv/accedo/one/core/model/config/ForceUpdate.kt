package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * The app must be updated when it is older than minimumRequiredAppVersion ("x.y.z") on a device
 * with at least minimumRequiredOSVersion (API level).
 */
@Serializable
data class ForceUpdate(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: Properties = Properties(),
) {
    @Serializable
    data class Properties(
        val minimumRequiredAppVersion: String = "0.0.0",
        val minimumRequiredOSVersion: Int = 0,
    )
}
