/*
 * Holds general app configuration as kotlinx-serializable data classes that nest the legal terms
 * and conditions. Every property has a default, so a JSON object with missing keys still decodes
 * to empty values.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class General(
  val parentalGuidanceSystem: String = "",
  val legal: Legal = Legal()
) {
  @Serializable
  data class Legal(
    val termsAndConditions: TermsAndConditions = TermsAndConditions()
  ) {
    @Serializable
    data class TermsAndConditions(
      val title: String = "general.legal.termsandconditions.title",
      val url: String = "",
      val html: String = "",
      val markdown: String = "",
      val version: String = "",
      val displayLocations: List<String> = emptyList()
    ) {
      /**
       * Location names as compile-time constants, readable without an instance.
       */
      companion object {
        const val LOCATION_APP_START = "appStart"
        const val LOCATION_REGISTRATION = "registration"
      }
    }
  }
}
