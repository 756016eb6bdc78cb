package tv.accedo.one.core.model.tve

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "success" is the discriminator value: the user is signed in with the provider.
 */
@Serializable
@SerialName("success")
data object MetaSuccess : Meta()
