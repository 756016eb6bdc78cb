/*
 * Models a second-screen login status reply; since every field has a default, a payload that omits
 * fields still decodes, as a pending status with no result.
 */
package tv.accedo.one.core.model.secondscreenlogin

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.components.AuthResponse

@Serializable
data class SecondScreenStatusResponse(
    val codeEntry: CodeEntry = CodeEntry(),
    val primaryDeviceInfo: PrimaryDeviceInfo = PrimaryDeviceInfo(),
    val status: SecondScreenAuthStatus = SecondScreenAuthStatus.PENDING_SECOND_SCREEN_ACTION,
    val result: SecondScreenResult? = null,
) {
    /**
     * Wraps the auth details returned for the login.
     */
    @Serializable
    data class SecondScreenResult(val authDetails: AuthResponse)

    enum class SecondScreenAuthStatus {
        /**
         * Used as the status when the payload gives none.
         */
        PENDING_SECOND_SCREEN_ACTION,
        CANCELED,
        EXPIRED,
        FLOW_COMPLETED,
    }
}
