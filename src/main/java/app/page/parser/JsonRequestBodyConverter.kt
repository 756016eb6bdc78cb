/*
 * Retrofit converter that encodes a request value to JSON text with its own lenient Json and the
 * given serializer, then sends it as an application/json body.
 */
package app.page.parser

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import retrofit2.Converter

class JsonRequestBodyConverter<T>(
    private val saver: SerializationStrategy<in T>
) : Converter<T, RequestBody> {
    private val mediaType = "application/json".toMediaType()

    private val json: Json = Json {
        isLenient = true
    }
    override fun convert(value: T): RequestBody = RequestBody.create(mediaType, json.encodeToString(saver, value))
}
