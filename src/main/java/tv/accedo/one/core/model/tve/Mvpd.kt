/*
 * Models the TV providers offered for sign-in and the list response that carries them.
 */
package tv.accedo.one.core.model.tve

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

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

/**
 * JsonNames lets the provider list decode from an "mvpds" key as well as "data"; when neither key
 * is present the list is empty.
 */
@Serializable
data class MvpdsResponse(
    @OptIn(ExperimentalSerializationApi::class)
    @JsonNames("mvpds") val data: List<Mvpd> = emptyList(),
)
