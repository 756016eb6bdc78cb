/*
 * Serializable holder for one pathHash string, which has no default and so is required.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class Bootstrap(
    val pathHash: String
)
