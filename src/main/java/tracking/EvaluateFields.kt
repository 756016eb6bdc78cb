package tracking

import app.util.toPlainValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.FieldDefinition

/**
 * Evaluates each field's expression in bindingContext and gives it the field's type: text,
 * number, boolean, or the object or array the evaluated JSON holds. A field whose value does not
 * fit its type, or that has no type, is left out.
 */
fun evaluateFields(fields: Map<String, FieldDefinition>, bindingContext: BindingContext): Map<String, Any> {
    val result = LinkedHashMap<String, Any>()
    for ((name, field) in fields) {
        val text = bindingContext.evaluate(field.expression ?: continue)
        val value: Any? = when (field.type) {
            FieldDefinition.FieldType.STRING -> text
            FieldDefinition.FieldType.NUMBER -> text.toIntOrNull() ?: text.toDoubleOrNull()
            FieldDefinition.FieldType.BOOLEAN -> text.toBooleanStrictOrNull()
            FieldDefinition.FieldType.OBJECT ->
                runCatching { Json.parseToJsonElement(text).takeIf { it is JsonObject }?.toPlainValue() }.getOrNull()
            FieldDefinition.FieldType.ARRAY ->
                runCatching { Json.parseToJsonElement(text).takeIf { it is JsonArray }?.toPlainValue() }.getOrNull()
            FieldDefinition.FieldType.NONE -> null
        }
        if (value != null) result[name] = value
    }
    return result
}
