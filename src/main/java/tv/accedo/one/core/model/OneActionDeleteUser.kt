/*
 * Represents a parameterless account-deletion action serialized under "DELETEACCOUNT", parcelled
 * as one int like the consent action.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "DELETEACCOUNT")
class OneActionDeleteUser : OneAction() {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OneActionDeleteUser> {
            // Reads and discards the single int because the instance carries no state to restore.
            override fun createFromParcel(parcel: Parcel) = OneActionDeleteUser().apply { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<OneActionDeleteUser>(size)
        }

        fun instance() = OneActionDeleteUser()
    }

    override fun describeContents() = 0

    /**
     * The value 1 is never checked on read; only its presence keeps reads and writes paired.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(1).let { }
}
