/*
 * Models one auth-form element that can be read from serialized data through kotlinx.serialization
 * and passed between Android components as a Parcelable. The outer writeToParcel writes the scalar
 * fields first, then a count followed by each nested Value, then a count followed by each
 * Validation. The outer Creator reads them back in exactly that order and hands each nested item
 * to that type's own CREATOR. defaultValue uses AnyValueSerializer for serialization and the
 * parcel's generic writeValue/readValue for parcelling.
 */
package tv.accedo.one.core.model.components

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import app.util.AnyValueSerializer

/**
 * # AuthDisplayComponent
 *
 * ## Overview:
 * A serializable model describing a single component (text, image or input field) displayed in an auth form.
 */

@Serializable
data class AuthDisplayComponent(
    val type: String = TYPE_UNKNOWN,
    val variant: String = VARIANT_TEXT,
    val key: String = "",
    val label: String = "",
    val placeholder: String = "",
    @Serializable(with = AnyValueSerializer::class)
    val defaultValue: Any = "",
    val required: Boolean = false,
    val description: String = "",
    val values: List<Value> = emptyList(),
    val validations: List<Validation> = emptyList()
) : Parcelable {

    @Serializable
    data class Value(
        val key: String,
        val value: String
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(key)
            parcel.writeString(value)
        }

        class Creator : Parcelable.Creator<Value> {
            override fun createFromParcel(parcel: Parcel): Value {
                // Reads key, then value, in the order writeToParcel wrote them; a null string read
                // from the parcel throws here because of the non-null assertion.
                return Value(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Value?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Value> = Creator()
        }
    }

    override fun describeContents() = 0

    /**
     * The field order here is the parcel format: createFromParcel must read in the same sequence,
     * so a field added or moved has to change in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(variant)
        parcel.writeString(key)
        parcel.writeString(label)
        parcel.writeString(placeholder)
        // writeValue records the value's kind along with it, so that readValue in the Creator can
        // rebuild an object of the same kind.
        parcel.writeValue(defaultValue)
        parcel.writeInt(if (required) 1 else 0)
        parcel.writeString(description)
        // Each list is preceded by its size so the reader knows how many nested records follow;
        // for example, two values write 2 and then two key/value string pairs.
        parcel.writeInt(values.size)
        values.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(validations.size)
        validations.forEach { it.writeToParcel(parcel, flags) }
    }

    @Serializable
    data class Validation(
        val message: String = "",
        val regexp: String = "",
        val match: String = "",
        val remote: Boolean = false
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(message)
            parcel.writeString(regexp)
            parcel.writeString(match)
            // The Boolean is stored as 1 or 0; the reader treats any non-zero int as true.
            parcel.writeInt(if (remote) 1 else 0)
        }

        class Creator : Parcelable.Creator<Validation> {
            override fun createFromParcel(parcel: Parcel): Validation {
                return Validation(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<Validation?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Validation> = Creator()
        }
    }

    /**
     * Default values in the constructor use TYPE_UNKNOWN and VARIANT_TEXT from here.
     */
    companion object {
        const val TYPE_UNKNOWN = "unknown"
        const val TYPE_IMAGE = "image"
        const val TYPE_TEXT = "text"
        const val TYPE_INPUT = "input"

        const val VARIANT_CHECKBOX = "checkbox"
        const val VARIANT_PASSWORD = "password"
        const val VARIANT_TEXT = "text"
        const val VARIANT_EMAIL = "email"
        const val VARIANT_SELECT = "select"

        @JvmField
        val CREATOR: Parcelable.Creator<AuthDisplayComponent> = Creator()
    }

    class Creator : Parcelable.Creator<AuthDisplayComponent> {
        override fun createFromParcel(parcel: Parcel): AuthDisplayComponent {
            val type = parcel.readString()
            val variant = parcel.readString()
            val key = parcel.readString()
            val label = parcel.readString()
            val placeholder = parcel.readString()
            // This class's class loader is passed so that the stored value's type can be resolved.
            val defaultValue = parcel.readValue(AuthDisplayComponent::class.java.classLoader)
            val required = parcel.readInt() != 0
            val description = parcel.readString()
            // The count written before the list sizes the ArrayList and bounds the loop; a count
            // of zero gives an empty list.
            val valuesSize = parcel.readInt()
            val values = ArrayList<Value>(valuesSize)
            for (i in 0 until valuesSize) {
                values.add(Value.CREATOR.createFromParcel(parcel))
            }
            val validationsSize = parcel.readInt()
            val validations = ArrayList<Validation>(validationsSize)
            for (i in 0 until validationsSize) {
                validations.add(Validation.CREATOR.createFromParcel(parcel))
            }
            // Each non-null assertion throws a NullPointerException if that string or defaultValue
            // came back null from the parcel.
            return AuthDisplayComponent(
                type = type!!,
                variant = variant!!,
                key = key!!,
                label = label!!,
                placeholder = placeholder!!,
                defaultValue = defaultValue!!,
                required = required,
                description = description!!,
                values = values,
                validations = validations
            )
        }

        /**
         * Returns an array of nulls of the requested length, which the Parcelable.Creator contract
         * uses for arrays of this type.
         */
        override fun newArray(size: Int): Array<AuthDisplayComponent?> {
            return arrayOfNulls(size)
        }
    }
}
