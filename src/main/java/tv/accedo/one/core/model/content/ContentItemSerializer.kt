/*
 * Converts ContentItem to and from JSON by treating it as a plain string-keyed map. On decoding,
 * the input is read as a JsonObject and passed through objectToMap into the ContentItem
 * constructor. On encoding, the item is written as a map whose values go through
 * AnyValueSerializer.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.JsonObject
import app.util.AnyValueSerializer
import app.util.objectToMap

object ContentItemSerializer : KSerializer<ContentItem> {
    /**
     * This class descriptor declares no elements, since the contents are dynamic map keys.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("tv.accedo.one.core.model.content.ContentItem")

    override fun deserialize(decoder: Decoder): ContentItem {
        // Decoding through JsonObject.serializer() works only with the Json format.
        val jsonObject = decoder.decodeSerializableValue(JsonObject.serializer())
        return ContentItem(jsonObject.objectToMap())
    }

    @Suppress("UNCHECKED_CAST")
    override fun serialize(encoder: Encoder, value: ContentItem) {
        // The cast reuses the item as its own Map view.
        MapSerializer(String.serializer(), AnyValueSerializer).serialize(encoder, value as Map<String, Any>)
    }
}
