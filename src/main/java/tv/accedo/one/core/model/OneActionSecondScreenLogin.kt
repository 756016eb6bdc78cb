/*
 * Represents a second-screen login action that carries only whether it was started from a
 * deeplink. kotlinx.serialization names it "SECOND_SCREEN_LOGIN", and in a parcel it is stored as
 * a single int written by writeToParcel and read back by Creator.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SECOND_SCREEN_LOGIN")
class OneActionSecondScreenLogin @JvmOverloads constructor(
    override var isFromDeeplink: Boolean = false
) : OneAction(), OneActionAuthenticate, TrackableAction {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OneActionSecondScreenLogin> = Creator()

        fun instance(isFromDeeplink: Boolean = false) =
            OneActionSecondScreenLogin(isFromDeeplink = isFromDeeplink)
    }

    class Creator : Parcelable.Creator<OneActionSecondScreenLogin> {
        override fun createFromParcel(parcel: Parcel) =
            OneActionSecondScreenLogin(parcel.readInt() != 0)

        override fun newArray(size: Int): Array<OneActionSecondScreenLogin?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isFromDeeplink) 1 else 0)
    }
}
