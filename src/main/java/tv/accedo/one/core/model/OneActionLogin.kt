/*
 * Defines a login action whose only state is whether it came from a deeplink. It serializes with
 * kotlinx under the type name LOGIN, and for Android it parcels as a single int.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LOGIN")
class OneActionLogin(override var isFromDeeplink: Boolean = false) : OneAction(),
    OneActionAuthenticate, TrackableAction{

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Stored as 1 for true and 0 for false.
        out.writeInt(if(isFromDeeplink) 1 else 0)
    }

    companion object {

        fun instance(isFromDeeplink : Boolean = false) : OneActionLogin {
            return OneActionLogin(isFromDeeplink)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OneActionLogin> = Creator()
    }

    class Creator : Parcelable.Creator<OneActionLogin> {
        override fun createFromParcel(parcel: Parcel): OneActionLogin {
            // Any nonzero value reads back as true.
            return OneActionLogin(parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<OneActionLogin?> {
            return arrayOfNulls(size)
        }

    }
}
