package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * Configuration response holding the typed [OneConfig] together with
 * the raw, untyped map it was read from.
 */
@Serializable(with = OneResponseSerializer::class)
class OneConfigResponse(
    val config: OneConfig,
    val raw: Map<String, Any?>,
) {
    /**
     * Erasure means only Map is checked: a non-map or missing entry yields an empty map, while
     * other key types pass through.
     */
    @Suppress("UNCHECKED_CAST")
    val featureConfig: Map<String, Any?>
        get() = raw["featureConfig"] as? Map<String, Any?> ?: mapOf()
}
