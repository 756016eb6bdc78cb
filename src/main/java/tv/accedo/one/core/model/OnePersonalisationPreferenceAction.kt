/*
 * A personalisation-preferences action with no fields, serialized under the
 * "PERSONALIZATION_PREFERENCES" tag. It parcels as one int, which Creator consumes before building
 * a fresh instance.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PERSONALIZATION_PREFERENCES")
class OnePersonalisationPreferenceAction : OneAction(), Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<OnePersonalisationPreferenceAction> {
        override fun createFromParcel(source: Parcel): OnePersonalisationPreferenceAction {
            source.readInt()
            // Each unparceling yields a new object. This plain class has no equals override, so
            // two instances compare by reference and are not equal.
            return OnePersonalisationPreferenceAction()
        }

        override fun newArray(size: Int): Array<OnePersonalisationPreferenceAction?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OnePersonalisationPreferenceAction> = Creator()

        fun instance() = OnePersonalisationPreferenceAction()
    }
}
