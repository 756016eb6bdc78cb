package tv.accedo.one.core.model.secondscreenlogin

import kotlinx.serialization.Serializable

/**
 * The code the user types on the second screen.
 */
@Serializable
data class CodeEntry(
    val code: String = "",
    /** UTC time, e.g. 2026-12-15T10:00:00Z. */
    val expiresAt: String = "",
) {
    /** [expiresAt] in epoch milliseconds; 0 (already expired) when absent or unreadable. */
    val expiresAtTimestamp: Long
        get() = runCatching { app.util.createUtcFormat().parse(expiresAt)?.time }.getOrNull() ?: 0L
}

/**
 * The device that started the sign-in; the app reads none of its fields.
 */
@Serializable
class PrimaryDeviceInfo
