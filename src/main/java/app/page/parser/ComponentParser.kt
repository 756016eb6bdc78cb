/*
 * Turns Jackson JSON trees of component properties into model values: margins, padding and border
 * margins as per-size maps, relative sizes as enums, and free-form properties as plain nested maps
 * and lists. Margin-like fields go through parseMarginsField, which reads four sides with
 * parseSizeMap. Each size map is decoded again from the node's JSON text by a shared lenient
 * kotlinx Json and keeps only keys that are SizeEnum names. Enum text is matched without regard to
 * case and falls back to the enum's first constant, with a warning through logComponentError.
 */
package app.page.parser

import timber.log.Timber

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.DoubleNode
import com.fasterxml.jackson.databind.node.IntNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import tv.accedo.one.core.model.components.ComponentType
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.RelativeSize
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues
import java.util.HashMap
import java.util.LinkedHashMap

val DEFAULT_PROPERTIES = DefaultProperties()
val json: Json = Json {
    isLenient = true
}

/********** Parse from JSON to component data models - start **********/

fun JsonNode.parseMargins(): Margins {
    return parseMarginsField(this, DEFAULT_PROPERTIES.margins)
}

/**
 * Matching ignores case, so "small" finds a constant named SMALL. When nothing matches, the logged
 * key is the enum class name joined to the value with a hyphen, and shouldLogError = false turns
 * the warning off.
 */
fun <T : Enum<T>> parseEnumValue(enumValue: String, enumType: Class<T>, shouldLogError: Boolean = true): T {
    val enumConstants = enumType.enumConstants!!
    return enumConstants.firstOrNull { enum ->
        enum.name.equals(enumValue, ignoreCase = true)
    }
        ?: run {
            if (shouldLogError) {
                logComponentError(
                    "${enumType.name}-${enumValue}",
                    ComponentType.UNKNOWN,
                    defaultValues.emptyStringValue
                )
            }
            // Falls back to the first constant of the enum
            enumConstants[0]
        }
}

fun parseFormFactorProperties(node: JsonNode?, formFactor: String): Map<String, Any> {
    // The form factor entry is parsed only when it holds a non-null properties field; a null node,
    // a missing form factor or a missing or null properties field all give an empty map.
    return if (node?.get(formFactor)?.hasNonNull(DEFAULT_PROPERTIES.properties) == true) {
        parseContentItem(node.get(formFactor)?.get(DEFAULT_PROPERTIES.properties)!!)
    } else emptyMap()
}

fun JsonNode.parsePadding(): Margins {
    return parseMarginsField(this, DEFAULT_PROPERTIES.padding)
}

fun JsonNode.parseBorderMargins(): Margins {
    return parseMarginsField(this, DEFAULT_PROPERTIES.borderMargins)
}

fun JsonNode.parseRelativeSizes(): RelativeSizes {
    val propertiesNode = this
    // A missing width or height falls back to the text of the default relative size, which then
    // goes through the same lookup without regard to case.
    val width = parseEnumValue(
        propertiesNode.get(DEFAULT_PROPERTIES.relativeSizeWidth)?.asText()
            ?: defaultValues.relativeSize.toString(),
        RelativeSize::class.java
    )
    val height = parseEnumValue(
        propertiesNode.get(DEFAULT_PROPERTIES.relativeSizeHeight)?.asText()
            ?: defaultValues.relativeSize.toString(),
        RelativeSize::class.java
    )
    return RelativeSizes(width, height)
}

/**
 * Keys must equal a SizeEnum name exactly, because valueOf is case sensitive here, unlike
 * parseEnumValue. Any other key is dropped. A null node or a missing field gives an empty map, and
 * any decoding failure, such as a text value with Int.serializer, is logged and also gives an
 * empty map.
 */
fun <T> parseSizeMap(jsonNode: JsonNode?, name: String, typeSerializer: KSerializer<T>): HashMap<SizeEnum, T> {
    try {
        return jsonNode?.get(name)
            ?.let { node ->
                val validKeyEnums = SizeEnum.values().associateBy { it.name }

                // The subtree is written back to JSON text so that kotlinx decodes the values with
                // typeSerializer instead of Jackson.
                json.decodeFromString(
                    MapSerializer(String.serializer(), typeSerializer),
                    node.toString()
                )
                    .filterKeys { key -> validKeyEnums.containsKey(key) }
                    .mapKeys { (key, _) ->
                        SizeEnum.valueOf(key)
                    }
                    .let { m -> HashMap(m) }
            }
            ?: HashMap()
    } catch (e: Exception) {
        Timber.e(e, "Failed to parse SizeMap ($name)")
        return HashMap()
    }
}

private fun parseMarginsField(propertiesNode: JsonNode, fieldName: String): Margins {
    // When the field is missing, node is null, so all four sides become empty maps.
    val node = propertiesNode.get(fieldName)
    val left = parseSizeMap(node, DEFAULT_PROPERTIES.left, Int.serializer())
    val top = parseSizeMap(node, DEFAULT_PROPERTIES.top, Int.serializer())
    val bottom = parseSizeMap(node, DEFAULT_PROPERTIES.bottom, Int.serializer())
    val right = parseSizeMap(node, DEFAULT_PROPERTIES.right, Int.serializer())
    // Margins takes top, left, right, bottom in that order, which differs from the order the sides
    // are read in above.
    return Margins(top, left, right, bottom)
}

/********** Parse from JSON to component data models - end **********/
/********** Error log - start **********/

fun logComponentError(key: String, componentType: ComponentType, componentID: String) {
    // Keys are compared to the DEFAULT_PROPERTIES names; any other key falls through to the
    // generic warning with the ID and type.
    when (key) {
        DEFAULT_PROPERTIES.id -> Timber.w("Component ID is missing, type = %s", componentType)
        DEFAULT_PROPERTIES.properties -> Timber.w("Component doesn't contain a 'properties' object, ID = %s, type = %s", componentID, componentType)
        DEFAULT_PROPERTIES.unsupportedType -> Timber.w("Component is not one of the supported component types, ID = %s", componentID)
        else -> Timber.w("Unknown error, ID = %s, type = %s", componentID, componentType)
    }
}

/********** Error log - end **********/

/********** parse data sample - start **********/

fun parseContentItem(contentItemNode: JsonNode): Map<String, Any> {
    // An insertion-ordered map keeps the JSON field order, and each value is converted recursively
    // through toPlainValue.
    val fields = contentItemNode.fields()
    val res = LinkedHashMap<String, Any>()
    while (fields.hasNext()) {
        val (key, value) = fields.next()
        res[key] = toPlainValue(value)
    }
    return res
}

/********** parse data sample - end **********/

/********** Submodules - start **********/

// Unsupported node types map to an empty string
fun toPlainValue(entry: JsonNode): Any = when (entry) {
    is BooleanNode -> entry.asBoolean(false)
    is TextNode -> entry.asText("")
    is IntNode -> entry.asInt(0)
    is DoubleNode -> entry.asDouble(0.0)
    is ArrayNode -> toPlainList(entry)
    is ObjectNode -> toPlainObject(entry)
    else -> ""
}

/**
 * Each element goes through toPlainValue, so nested arrays and objects become lists and maps.
 */
fun toPlainList(arrayNode: ArrayNode): List<Any> =
    arrayNode.map { toPlainValue(it) }

/**
 * Builds the same ordered map as parseContentItem, but its result type is Any to match
 * toPlainValue.
 */
fun toPlainObject(objectNode: ObjectNode): Any {
    val fields = objectNode.fields()
    val res = LinkedHashMap<String, Any>()
    while (fields.hasNext()) {
        val (key, value) = fields.next()
        res[key] = toPlainValue(value)
    }
    return res
}

/********** Submodules - end **********/
