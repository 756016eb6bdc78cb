/*
 * Converts untyped values to and from kotlinx.serialization formats. Decoding reads a JsonElement
 * and converts it with toPlainValue. Encoding switches on the runtime type and recurses for maps
 * and lists.
 */
package app.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.JsonElement

// Serializes untyped values; decoding goes through JsonElement.
object AnyValueSerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("kotlin.Any")
    /**
     * The JsonElement serializer needs a JSON decoder, so this works only with the JSON format.
     */
    override fun deserialize(decoder: Decoder): Any =
        decoder.decodeSerializableValue(JsonElement.serializer()).toPlainValue() as Any

    override fun serialize(encoder: Encoder, value: Any) {
        // Maps and lists recurse through this serializer, so nested values must also be among
        // these types, and map keys are cast to String.
        when(value) {
            is Boolean -> encoder.encodeBoolean(value)
            is Int -> encoder.encodeInt(value)
            is Long -> encoder.encodeLong(value)
            is Float -> encoder.encodeFloat(value)
            is Double -> encoder.encodeDouble(value)
            is String -> encoder.encodeString(value)
            is Map<*, *> -> MapSerializer(String.serializer(), AnyValueSerializer).serialize(encoder, value as Map<String, Any>)
            is List<*> -> ListSerializer(AnyValueSerializer).serialize(encoder, value as List<Any>)
        }
    }
}
