/*
 * Wraps a nullable string as a JSON primitive; null gives JsonNull.
 */
package json

import kotlinx.serialization.json.JsonPrimitive

fun String?.toJsonPrimitive(): JsonPrimitive = JsonPrimitive(this)
