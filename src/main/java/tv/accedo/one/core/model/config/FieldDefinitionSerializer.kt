package tv.accedo.one.core.model.config

import app.util.objectToMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.JsonObject

object FieldDefinitionSerializer : KSerializer<FieldDefinition> {
    /**
     * Descriptor for serialization/deserialization of FieldDefinition.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("tv.accedo.one.core.model.config.FieldDefinition")

    /**
     * Deserializes the JSON object into a FieldDefinition by converting it to a Map.
     *
     * @param decoder The decoder to use for deserialization
     * @return FieldDefinition containing the map entries
     */
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): FieldDefinition {
        // The cast is unchecked, so values are not verified as strings here.
        val map = decoder.decodeSerializableValue(JsonObject.serializer()).objectToMap() as Map<String, String>
        return FieldDefinition(map)
    }

    /**
     * Serializes the FieldDefinition to JSON.
     *
     * @param encoder The encoder to use for serialization
     * @param value The FieldDefinition to encode as a map
     */
    override fun serialize(
        encoder: Encoder,
        value: FieldDefinition
    ) {
        // Writes a flat JSON object of string pairs, the same shape deserialize reads.
        MapSerializer(String.serializer(), String.serializer()).serialize(encoder, value)
    }
}
