/*
 * Defines a play action that kotlinx.serialization handles under the type name PLAY, with all its
 * data nested in Parameters, and that Android can also pass in a Parcel. The outer action parcels
 * nothing of its own. It writes and reads exactly the Parameters layout, so both Creators must
 * match Parameters.writeToParcel.
 */
package tv.accedo.one.core.model

import kotlinx.parcelize.parcelableCreator
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("PLAY")
@JsonClassDiscriminator("kind")
data class OneActionPlay(
    val parameters: Parameters
) : OneAction(), TrackableAction {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OneActionPlay> = Creator()

        /**
         * Builds an action from plain values. videoId becomes Parameters.itemId, and an omitted
         * search-params or start-time argument gets the same default as Parameters.
         */
        fun instance(
            videoId: String,
            itemType: String,
            itemSearchParams: ItemSearchParams = ItemSearchParams(),
            startTime: Long = -1
        ) = OneActionPlay(
            Parameters(videoId, itemType, itemSearchParams, startTime)
        )
    }

    /**
     * These defaults fill in fields that are missing from the JSON. itemId and itemType default to
     * literal double-brace strings, not to resolved values.
     */
    @Serializable
    data class Parameters(
        val itemId: String = "{{item.id}}",
        val itemType: String = "{{item.type | downcase}}",
        val itemSearchParams: ItemSearchParams = ItemSearchParams(),
        val startTime: Long = -1
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Parameters> = Creator()
        }

        override fun describeContents() = 0

        /**
         * This field order is the parcel format: itemId, itemType, the search params written in
         * place by their own writeToParcel, then startTime.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                writeString(itemId)
                writeString(itemType)
                itemSearchParams.writeToParcel(this, flags)
                writeLong(startTime)
            }
        }

        class Creator : Parcelable.Creator<Parameters> {
            /**
             * The reads follow the write order exactly. readString()!! throws if a string was
             * parceled as null.
             */
            override fun createFromParcel(parcel: Parcel) = Parameters(
                parcel.readString()!!,
                parcel.readString()!!,
                parcelableCreator<ItemSearchParams>().createFromParcel(parcel),
                parcel.readLong()
            )
            override fun newArray(size: Int) = arrayOfNulls<Parameters>(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Delegates entirely to Parameters, so a parceled OneActionPlay has the same layout as a
     * parceled Parameters.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            parameters.writeToParcel(this, flags)
        }
    }

    class Creator : Parcelable.Creator<OneActionPlay> {
        override fun createFromParcel(parcel: Parcel) = OneActionPlay(
            Parameters.CREATOR.createFromParcel(parcel)
        )
        override fun newArray(size: Int) = arrayOfNulls<OneActionPlay>(size)
    }
}
