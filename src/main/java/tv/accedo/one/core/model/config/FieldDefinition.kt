package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * Represents a field definition with its type and expression.
 *
 * This data class encapsulates a field definition including its type string and its expression string.
 */
@Serializable(with = FieldDefinitionSerializer::class)
class FieldDefinition : HashMap<String, String> {

    constructor() : super()

    /**
     * Entries are copied, so later changes to contentMap are not seen here.
     */
    constructor(contentMap: Map<String, String>) : this() {
        putAll(contentMap)
    }

    constructor(
        type: FieldType = FieldType.STRING,
        expression: String
    ) : this() {
        // NONE stores an empty key, which type reads back as NONE.
        put(type.key, expression)
    }

    /**
     * Enumeration of supported field types for event definitions.
     */
    @Suppress("unused")
    enum class FieldType(val key: String) {
        STRING("string"),
        NUMBER("number"),
        BOOLEAN("boolean"),
        OBJECT("object"),
        ARRAY("array"),
        NONE("");

        override fun toString(): String = "FieldType(key='$key')"
    }

    /**
     * Gets the field type from the map's single key-value pair.
     * @return The FieldType enum value, defaults to NONE if parsing fails.
     */
    val type by lazy {
        // Computed once on first access, so later map changes are not reflected.
        try {
            // An empty map or an unknown key reaches the catch and gives NONE. With several keys,
            // HashMap order decides which key is used.
            FieldType.valueOf(keys.first().uppercase())
        } catch (_: Exception) {
            FieldType.NONE
        }
    }

    /**
     * Gets the expression from the map's single key-value pair.
     * @return The expression string, or null if the map is empty.
     */
    val expression: String? by lazy {
        // Also cached on first access. toString() guards against non-string values that may slip
        // in through the unchecked cast.
        if (values.isNotEmpty()) values.first().toString() else null
    }

    override fun toString(): String {
        return "FieldDefinition(type=${type}, expression='${expression}')"
    }
}
