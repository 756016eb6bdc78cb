/*
 * Serializable API settings in which pageSize falls back to 20 when the input omits it.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class ApiConfiguration(
    val pageSize: Int = 20
)
