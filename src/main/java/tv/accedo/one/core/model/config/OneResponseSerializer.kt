/*
 * Builds an OneConfigResponse from one JSON payload by decoding it twice: once as a typed
 * OneConfig and once as a generic object converted to a map. Both decodes use
 * PageResponseParser.DEFAULT_JSON, not the settings of the incoming decoder.
 */
package tv.accedo.one.core.model.config

import app.util.objectToMap
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.page.parser.PageResponseParser

// Keeps the whole JSON as a raw map next to the typed config
@OptIn(ExperimentalSerializationApi::class)
@Serializer(forClass = OneConfigResponse::class)
object OneResponseSerializer : KSerializer<OneConfigResponse> {
    /**
     * Writes only the typed config, so the raw map is not written and is lost on a round trip.
     */
    override fun serialize(encoder: Encoder, value: OneConfigResponse) {
        encoder.encodeSerializableValue(OneConfig.serializer(), value.config)
    }

    override fun deserialize(decoder: Decoder): OneConfigResponse {
        // The payload is read once as a generic tree so that it can be decoded in two ways.
        val jsonElement = decoder.decodeSerializableValue(JsonElement.serializer())
        // The top-level JSON must be an object for this decode to succeed.
        val jsonObject = PageResponseParser.DEFAULT_JSON.decodeFromJsonElement(JsonObject.serializer(), jsonElement)
        val config = PageResponseParser.DEFAULT_JSON.decodeFromJsonElement(OneConfig.serializer(), jsonElement)

        return OneConfigResponse(
            config = config,
            raw = jsonObject.objectToMap()
        )
    }
}
