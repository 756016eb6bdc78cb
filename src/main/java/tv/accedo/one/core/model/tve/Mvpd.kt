package tv.accedo.one.core.model.tve

import kotlinx.serialization.Serializable

/**
 * A TV provider the user can sign in with.
 */
@Serializable
data class Mvpd(
    val id: String = "",
    val name: String = "",
    val logoUrl: String = "",
    val promoted: Boolean = false,
)

@Serializable
data class MvpdsResponse(
    val data: List<Mvpd> = emptyList(),
)
