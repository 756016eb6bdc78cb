/*
 * Represents a parameterless action serialized as "openPrivacyLawSettings", whose parcel form is a
 * single int.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "openPrivacyLawSettings")
class OneActionConsent : OneAction() {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OneActionConsent> {
            // Consumes the int written by writeToParcel so the parcel position stays aligned for
            // later reads; its value is ignored.
            override fun createFromParcel(parcel: Parcel) = OneActionConsent().apply { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<OneActionConsent>(size)
        }

        fun instance() = OneActionConsent()
    }

    override fun describeContents() = 0

    /**
     * `.let { }` discards writeInt's result so the override returns Unit.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1).let { }
}
