package tv.accedo.one.core.model.tve

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.components.AuthResponse

/**
 * "success" is the discriminator value: the user is signed in with the provider, with the
 * session in [auth].
 */
@Serializable
@SerialName("success")
data class MetaSuccess(val auth: AuthResponse? = null) : Meta()
