package app.util

import android.content.Context
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Like the raw-resource form, with the fallback value built by [fallback]. */
fun <T> Json.decodeOrFallback(
    context: Context,
    deserializer: DeserializationStrategy<T>,
    jsonElement: JsonElement?,
    fallback: () -> T,
): T = try {
    this.decodeFromJsonElement(deserializer, jsonElement!!)
} catch (e: Exception) {
    fallback()
}
