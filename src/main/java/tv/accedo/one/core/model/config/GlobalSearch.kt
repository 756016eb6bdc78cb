/*
 * Serializable holder for one enabled flag that defaults to false.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class GlobalSearch(
    val enabled: Boolean = false,
)
