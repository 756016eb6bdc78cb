/*
 * Describes a share action, serialized under the "SHARE" tag, whose parameters carry an optional
 * link, link alias and text. For parceling, the action writes nothing of its own and hands the
 * parcel to its Parameters, which write the three strings in a fixed order. Both Creator classes
 * read them back in that same order, so reordering either side misaligns every field.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SHARE")
data class OneActionShare(
    val parameters: Parameters = Parameters()
) : OneAction(), Parcelable {

    @Serializable
    data class Parameters(
        val link: String? = null, // The link to share
        val linkAlias: String? = null, // The link alias to share
        val text: String? = null // The text to share
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            // Parcel.writeString accepts null, so a missing link, alias or text comes back as null
            // on the reading side.
            writeString(link)
            writeString(linkAlias)
            writeString(text)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Parameters> {
            override fun createFromParcel(parcel: Parcel): Parameters {
                return parcel.run {
                    // The arguments are positional (link, then linkAlias, then text) and must
                    // match the write order above.
                    Parameters(
                        readString(),
                        readString(),
                        readString()
                    )
                }
            }

            override fun newArray(size: Int): Array<Parameters?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Parameters> = Creator()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parameters.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<OneActionShare> {
        override fun createFromParcel(parcel: Parcel): OneActionShare =
            with(parcel) {
                // Reads the Parameters from the current parcel position, where writeToParcel left
                // them.
                OneActionShare(
                    parameters = Parameters.CREATOR.createFromParcel(parcel)
                )
            }

        override fun newArray(size: Int): Array<OneActionShare?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OneActionShare> = Creator()

        /**
         * Builds a share action with no text, which stays at its null default.
         */
        fun instance(
            link: String?,
            linkAlias: String?
        ) = OneActionShare(
            parameters = Parameters(
                link = link,
                linkAlias = linkAlias
            )
        )
    }
}
