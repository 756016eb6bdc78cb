/*
 * Custom serializer for OneTranslations that decodes a JSON object into a value map plus per-key
 * JSON text, and encodes only the value map.
 */
package tv.accedo.one.core.model.config

import app.util.AnyValueSerializer
import app.util.objectToMap
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalSerializationApi::class)
@Serializer(forClass = OneTranslations::class)
object OneTranslationsSerializer : KSerializer<OneTranslations> {
    /**
     * jsonByNamespace is not written, so only translations survives a round trip.
     */
    override fun serialize(encoder: Encoder, value: OneTranslations) {
        encoder.encodeSerializableValue(MapSerializer(String.serializer(), AnyValueSerializer), value.translations)
    }

    override fun deserialize(decoder: Decoder): OneTranslations {
        // Decoding fails unless the input is a JSON object.
        val jsonObject = decoder.decodeSerializableValue(JsonObject.serializer())
        // JSON null becomes a placeholder, never null, so the values are all non-null.
        @Suppress("UNCHECKED_CAST")
        val translations = jsonObject.objectToMap() as Map<String, Any>
        // Each top-level key keeps its value's JSON text; for example {"en":{"a":"b"}} gives "en"
        // -> {"a":"b"}, and a string value keeps its quotes.
        val translationsJson = jsonObject.mapValues {
            it.value.toString()
        }

        return OneTranslations(
            translations = translations,
            jsonByNamespace = translationsJson
        )
    }
}
