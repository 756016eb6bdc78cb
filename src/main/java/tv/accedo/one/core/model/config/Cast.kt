/*
 * Serializable cast settings that default to disabled, with empty strings, so omitted fields still
 * decode.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class Cast(
  val enabled: Boolean = false,
  val key: String = "",
  val properties: Properties = Properties()
) {
  /**
   * Nested cast properties; each field takes its default when omitted.
   */
  @Serializable
  data class Properties(
    val channel: String = "",
    val orgHash: String = "",
    val apiHash: String = "",
    val introductionOverlayEnabled: Boolean = false,
  )
}
