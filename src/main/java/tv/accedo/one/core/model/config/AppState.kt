/*
 * Serializable app state; both fields have defaults, so either may be omitted when decoding.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val status: Status = Status.ACTIVE,
    val keyStatusMessage: String = "app.maintenance.message"
) {
    enum class Status {
        ACTIVE,
        MAINTENANCE
    }
}
