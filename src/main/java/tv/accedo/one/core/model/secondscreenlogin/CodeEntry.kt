package tv.accedo.one.core.model.secondscreenlogin

import kotlinx.serialization.Serializable

/**
 * The code the user types on the second screen.
 */
@Serializable
data class CodeEntry(
    val code: String = "",
)

/**
 * The device that started the sign-in; the app reads none of its fields.
 */
@Serializable
class PrimaryDeviceInfo
