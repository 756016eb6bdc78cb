/*
 * Runtime config whose S3 settings are read from the "legacy.json" key.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Runtime(
    @SerialName("legacy.json")
    val s3Config: S3Config = S3Config(),
)
