/*
 * A single shared fallback action that can be serialized and parcelled, and that carries no data.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
object OneActionUnknown : OneAction(), Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes one int so the parcel holds content. Creator reads it back and returns this same
        // object, so identity survives parceling.
        parcel.writeInt(1)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<OneActionUnknown> {
        override fun createFromParcel(source: Parcel): OneActionUnknown {
            source.readInt()
            return OneActionUnknown
        }

        override fun newArray(size: Int): Array<OneActionUnknown?> = arrayOfNulls(size)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<OneActionUnknown> = Creator()
}
