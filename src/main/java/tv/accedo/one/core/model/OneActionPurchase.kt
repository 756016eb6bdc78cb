/*
 * Defines a purchase action that kotlinx.serialization handles under the type name PURCHASE. It
 * carries an optional item id and optional entitlement tags, and it implements Parcelable by hand.
 * writeToParcel and Creator must keep the same order: item id, then the tag array.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("PURCHASE")
@JsonClassDiscriminator("kind")
data class OneActionPurchase(
    val itemId: String? = null,
    val entitlementTags: Array<String>? = null
) : OneAction(), TrackableAction {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OneActionPurchase> = Creator()

        fun instance(
            itemId: String? = null,
            entitlementTags: Array<String>? = null
        ) = OneActionPurchase(itemId, entitlementTags)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            // Either field may be null. writeString and writeStringArray record null, and
            // readString and createStringArray return null for it, so nulls survive a round trip.
            writeString(itemId)
            writeStringArray(entitlementTags)
        }
    }

    class Creator : Parcelable.Creator<OneActionPurchase> {
        override fun createFromParcel(parcel: Parcel) = OneActionPurchase(
            parcel.readString(),
            parcel.createStringArray()
        )
        override fun newArray(size: Int) = arrayOfNulls<OneActionPurchase>(size)
    }
}
