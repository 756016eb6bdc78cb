/*
 * Models a search action holding one query string, which kotlinx.serialization names "search" and
 * which can also travel in an Android parcel. The outer object has no parcel fields of its own, so
 * writing goes to Params.writeToParcel and reading goes to Params.CREATOR, with both sides using
 * the same order.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("search")
data class OneActionSearch @JvmOverloads constructor(
    val params: Params = Params()
) : OneAction() {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OneActionSearch> = Creator()

        /**
         * Wraps the query in Params, so instance("news") yields an action whose params.query is
         * "news".
         */
        fun instance(query: String) = OneActionSearch(Params(query))
    }

    class Creator : Parcelable.Creator<OneActionSearch> {
        override fun createFromParcel(parcel: Parcel) = OneActionSearch(
            params = Params.CREATOR.createFromParcel(parcel)
        )

        override fun newArray(size: Int): Array<OneActionSearch?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nothing else is written, so the parcel layout is exactly that of Params, which
        // Creator.createFromParcel expects.
        parcel.run { params.writeToParcel(this, flags) }
    }

    @Serializable
    data class Params @JvmOverloads constructor(
        val query: String = ""
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Params> = Creator()
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run { writeString(query) }
        }

        class Creator : Parcelable.Creator<Params> {
            override fun createFromParcel(parcel: Parcel) = Params(
                query = parcel.readString()!!
            )

            override fun newArray(size: Int): Array<Params?> = arrayOfNulls(size)
        }
    }
}
