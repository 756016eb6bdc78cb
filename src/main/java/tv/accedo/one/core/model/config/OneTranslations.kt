/*
 * Translation data whose lookup dictionary is the entry stored under the "translations" key.
 */
package tv.accedo.one.core.model.config

import app.binding.RootDictionary
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable(with = OneTranslationsSerializer::class)
data class OneTranslations(
    val translations: Map<String, Any> = mapOf(),
    @Transient
    val jsonByNamespace: Map<String, String> = mapOf()
) : RootDictionary {
    override val rootKey : String = "translations"

    /**
     * Evaluated once at construction; falls back to an empty map when that key is missing.
     */
    override val dictionary : Any = translations[rootKey] ?: mapOf<String, Any>()
}
