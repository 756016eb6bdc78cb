package tv.accedo.one.core.model.tve

import kotlinx.serialization.Serializable

/**
 * The answer of auth/tve/authenticate; _meta says whether to redirect, wait for the second
 * screen, or that the user is signed in.
 */
@Serializable
data class TveAuthResponse(
    @Suppress("PropertyName") val _meta: Meta? = null,
)
