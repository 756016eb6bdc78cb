/*
 * Retrofit converter factory that builds request bodies through JsonRequestBodyConverter and reads
 * response bodies as text. A PageResponse goes to the parser's parsePageResponse, and any other
 * type is decoded with the parser's Json and a serializer looked up from the reflected type.
 */
package app.page.parser

import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlinx.serialization.serializer
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import tv.accedo.one.core.model.components.complex.PageResponse

class ResponseConverterFactory(private val oneParser: PageParser) : Converter.Factory() {

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> {
        // This never returns null, so the factory takes every request type, and serializer(type)
        // throws when no serializer exists for that type.
        val serializer = serializer(type)
        return JsonRequestBodyConverter(serializer)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        return if (isPageResponseType(type, PageResponse::class)) {
            createActionConverter(oneParser::parsePageResponse)
        } else {
            val parserAction: (String) -> Any? = { oneParser.json.decodeFromString(serializer(type), it) }
            createActionConverter(parserAction)
        }
    }

    /**
     * Reads the whole body as a string, which consumes it, and passes that string to the action.
     */
    private fun <T> createActionConverter(action: (String) -> T): Converter<ResponseBody, T> =
        Converter { action.invoke(it.string()) }

    /**
     * Only an exact class match counts, so a type that merely wraps PageResponse goes down the
     * generic decoding path.
     */
    private fun isPageResponseType(type: Type, clazz: KClass<*>): Boolean =
        type == clazz.java
}
