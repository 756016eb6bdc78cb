/*
 * Describes an email action whose recipient, subject and message can be parceled or serialized.
 */
package tv.accedo.one.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
@SerialName("email")
data class OneActionEmail(val params: Params): OneAction() {
    /**
     * Input may omit subject and message, which decode as empty; recipient is required.
     */
    @Parcelize
    @Serializable
    data class Params(
        val recipient: String,
        val subject: String = "",
        val message: String = ""
    ): Parcelable
    val parameters: Params get() = params
    companion object {
        /**
         * Sets all three fields explicitly.
         */
        fun instance(recipient: String, subject: String, message: String) =
            OneActionEmail(Params(recipient = recipient, subject = subject, message = message))
    }
}
