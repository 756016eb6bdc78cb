package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * One account kind ("standard" or "tve"). Absent flags stay null, so each caller applies its own
 * default.
 */
@Serializable
data class Account(
    val enabled: Boolean = false,
    val key: String = "",
    val properties: Properties = Properties(),
) {
    @Serializable
    data class Properties(
        val registrationEnabled: Boolean? = null,
        val forgotPasswordEnabled: Boolean? = null,
        val pollingSeconds: Int = 0,
        val actionableMvpds: List<ActionableMvpd> = emptyList(),
    )

    @Serializable
    data class ActionableMvpd(
        val id: String = "",
        val url: String = "",
    )
}
