/*
 * Models a visibility rule that arrives as JSON and that can also travel in a Parcel. A rule
 * either compares a subject with a value through an operator, or chains nested conditions through
 * AND or OR. PlainValueSerializer turns the JSON "right" value into plain Kotlin values, so the
 * value field holds only String, Boolean, Int, Long, Double, List, Map or null. The writeToParcel
 * and createFromParcel pair must read and write the fields in the same order.
 */
package tv.accedo.one.core.model.components

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A visibility rule: "left" is a key path into the binding context, "right" the value it is
 * compared with. AND and OR chain the nested conditions instead.
 */
@Serializable
data class Condition(
    @SerialName("left") val subject: String? = null,
    val operator: Operator? = null,
    @SerialName("right") @Serializable(with = PlainValueSerializer::class) val value: Any? = null,
    val conditions: List<Condition>? = null,
) : Parcelable {
    /**
     * Operator names are written to the Parcel and read back with valueOf, so renaming a constant
     * breaks any parcel written before the rename.
     */
    enum class Operator {
        EQ,
        NE,
        GT,
        LT,
        GTE,
        LTE,
        IN,
        NIN,
        DOES_INTERSECT,
        DOES_NOT_INTERSECT,
        EXISTS,
        AND,
        OR,
    }

    /**
     * True only for AND and OR, the operators that combine the nested conditions instead of
     * comparing subject and value.
     */
    fun isConditionChain(): Boolean = operator == Operator.AND || operator == Operator.OR

    /**
     * These three helpers test the operator passed in, not this condition's own operator; EXISTS
     * is the only unary one.
     */
    fun isUnary(operator: Operator): Boolean = operator == Operator.EXISTS

    /**
     * The ordering and equality comparisons, which compare the subject with a single value.
     */
    fun isBinary(operator: Operator): Boolean =
        operator == Operator.EQ || operator == Operator.NE || operator == Operator.GT ||
            operator == Operator.LT || operator == Operator.GTE || operator == Operator.LTE

    /**
     * The list operators, which test membership or overlap between the subject and a collection.
     */
    fun isMembership(operator: Operator): Boolean =
        operator == Operator.IN || operator == Operator.NIN ||
            operator == Operator.DOES_INTERSECT || operator == Operator.DOES_NOT_INTERSECT

    /**
     * The parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Layout: subject, operator name (or null), value through writeValue, then the nested list
     * with a 0/1 presence flag. createFromParcel reads them back in this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(subject)
        dest.writeString(operator?.name)
        dest.writeValue(value)
        // The 0/1 flag lets the reader tell a missing list from a present one before it reads any
        // list data.
        if (conditions == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeTypedList(conditions)
        }
    }

    companion object {
        /**
         * Android finds the creator through a static field named CREATOR, so it has to be exposed
         * as a field rather than through a getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Condition> = object : Parcelable.Creator<Condition> {
            override fun createFromParcel(parcel: Parcel): Condition {
                val subject = parcel.readString()
                val operator = parcel.readString()?.let { Operator.valueOf(it) }
                // The class loader is passed so that readValue can restore whatever writeValue
                // stored for the value.
                val value = parcel.readValue(Condition::class.java.classLoader)
                // Passing this creator rebuilds each nested condition by the same rules,
                // recursively.
                val conditions = if (parcel.readInt() != 0) parcel.createTypedArrayList(this) else null
                return Condition(subject, operator, value, conditions)
            }

            override fun newArray(size: Int): Array<Condition?> = arrayOfNulls(size)
        }
    }
}

/**
 * Reads any JSON value as a plain Kotlin value: String, Boolean, Int, Long, Double, List or Map.
 */
object PlainValueSerializer : KSerializer<Any?> {
    /**
     * Borrows the JsonElement descriptor, since values are decoded as a JsonElement first and then
     * converted.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): Any? = toPlain(decoder.decodeSerializableValue(JsonElement.serializer()))

    override fun serialize(encoder: Encoder, value: Any?) {
        encoder.encodeSerializableValue(JsonElement.serializer(), toJson(value))
    }

    /**
     * JsonNull is itself a JsonPrimitive, so it must be matched before the JsonPrimitive branch or
     * it would fall through to the number checks.
     */
    private fun toPlain(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            // Checked first, so a quoted "true" or "5" stays a String.
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            // Whole numbers are narrowed to Int when they fit: 5 becomes Int 5, while 3000000000
            // stays a Long; 1.5 falls through to Double.
            element.longOrNull != null -> element.longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            else -> element.doubleOrNull
        }
        is JsonArray -> element.map { toPlain(it) }
        is JsonObject -> element.mapValues { toPlain(it.value) }
    }

    /**
     * The reverse mapping; map keys become strings through toString, and any other type is written
     * as its string form.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { toJson(it) })
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        else -> JsonPrimitive(value.toString())
    }
}
