/*
 * Turns JSON into model objects or plain Kotlin values. decodeOrFallback decodes a parsed element
 * and, on any failure, decodes a raw resource instead. toPlainValue and its helpers recurse to
 * turn a JSON tree into maps, lists and scalars.
 */
package app.util

import android.content.Context
import androidx.annotation.RawRes
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

fun <T> Json.decodeOrFallback(
    context: Context,
    deserializer: DeserializationStrategy<T>,
    jsonElement: JsonElement?,
    @RawRes fallbackRawRes: Int,
): T = try {
    // A null element throws here and so also takes the fallback path. An error while decoding the
    // fallback is not caught.
    this.decodeFromJsonElement(deserializer, jsonElement!!)
} catch (e: Exception) {
    this.decodeFromString(deserializer, context.readRawResourceText(fallbackRawRes))
}

fun JsonElement.toPlainValue(): Any? =
    when(this) {
        is JsonObject -> objectToMap()
        is JsonArray -> arrayToList()
        is JsonPrimitive -> primitiveToValue()
    }

// NOTE: This attempts to guess the original type of non-string primitives.
fun JsonPrimitive.primitiveToValue() =
    if (this is JsonNull) {
        Any()
    } else if (this.isString) {
        this.content
    } else {
        // The order matters: true becomes a Boolean, 3 an Int, and 3.5 or a number outside the Int
        // range a Double.
        booleanOrNull ?: intOrNull ?: doubleOrNull
    }

fun JsonArray.arrayToList() = this.map { element -> element.toPlainValue() }

fun JsonObject.objectToMap() =
    LinkedHashMap<String, Any?>().also { map ->
        for ((k, v) in this) {
            map[k] = v.toPlainValue()
        }
    }
