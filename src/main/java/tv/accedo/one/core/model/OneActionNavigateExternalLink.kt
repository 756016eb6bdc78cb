/*
 * Defines an action that navigates to an external link, carrying the link, an optional QR code URL
 * and a map of template parameters. It serializes with kotlinx under the type name
 * NAVIGATE_TO_EXTERNAL_LINK and can also be parcelled for Android. In the parcel, the outer action
 * hands all of its content to the nested Parameters class and reads it back through
 * Parameters.CREATOR.
 */
package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
@SerialName("NAVIGATE_TO_EXTERNAL_LINK")
data class OneActionNavigateExternalLink(val parameters: Parameters) : OneAction(),
    OneActionNavigate, TrackableAction {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The action writes nothing of its own, so Creator can rebuild it from the Parameters
        // bytes alone.
        parameters.writeToParcel(out, flags)
    }

    companion object {
        /**
         * Only the link is required; the QR code URL defaults to an empty string and the template
         * map to an empty map.
         */
        fun instance(link: String, qrCodeUrl: String = "", templateParameters: HashMap<String, String> = hashMapOf()): OneActionNavigateExternalLink {
            return OneActionNavigateExternalLink(Parameters(link, qrCodeUrl, templateParameters))
        }
        
        @JvmField
        val CREATOR: Parcelable.Creator<OneActionNavigateExternalLink> = Creator()
    }

    class Creator : Parcelable.Creator<OneActionNavigateExternalLink> {
        override fun createFromParcel(parcel: Parcel): OneActionNavigateExternalLink {
            return OneActionNavigateExternalLink(Parameters.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<OneActionNavigateExternalLink?> {
            return arrayOfNulls(size)
        }
    }

    @Serializable
    @Keep
    data class Parameters(
        val link: String,
        val qrCodeUrl: String = "",
        val templateParameters: HashMap<String, String> = hashMapOf()
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(link)
            out.writeString(qrCodeUrl)
            // The size goes before the entries so the reader knows how many pairs follow: two
            // entries write the count 2 followed by four strings, key then value each time.
            out.writeInt(templateParameters.size)
            for (entry: Map.Entry<String, String> in templateParameters) {
                out.writeString(entry.key)
                out.writeString(entry.value)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Parameters> = Creator()
        }

        class Creator : Parcelable.Creator<Parameters> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): Parameters {
                // Reads follow the write order exactly: link, QR code URL, count, then alternating
                // keys and values, so a mismatch on either side shifts every later field.
                val link: String = parcel.readString()!!
                val qrCodeUrl: String = parcel.readString()!!
                val templateParametersSize: Int = parcel.readInt()
                // Entries are copied as read, without checking keys or values for null
                val templateParameters = HashMap<String?, String?>(templateParametersSize)
                repeat(templateParametersSize) {
                    val key: String? = parcel.readString()
                    val value: String? = parcel.readString()
                    templateParameters[key] = value
                }

                return Parameters(link, qrCodeUrl, templateParameters as HashMap<String, String>)
            }

            override fun newArray(size: Int): Array<Parameters?> {
                return arrayOfNulls<Parameters>(size)
            }
        }
    }

}
