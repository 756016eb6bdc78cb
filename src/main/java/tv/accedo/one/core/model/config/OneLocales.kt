/*
 * Serializable config model holding a list of locales, which defaults to empty when the key is
 * absent.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class OneLocales(
    val locales: List<OneLocale> = emptyList()
) {
    /**
     * Every field has a default, so an entry missing keys still decodes as en-us and not fallback.
     */
    @Serializable
    data class OneLocale(
        val code: String = "en-us",
        val exonym: String = "English - US",
        val endonym: String = "English - US",
        val fallback: Boolean = false
    )
}
