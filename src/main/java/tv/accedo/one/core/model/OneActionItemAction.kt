/*
 * Describes an item action carrying one path, parcelable and serializable under the tag
 * ITEM_ACTION.
 */
package tv.accedo.one.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
@SerialName("ITEM_ACTION")
data class OneActionItemAction(val parameters: Parameters): OneAction() {
    /**
     * A missing path decodes as an empty string.
     */
    @Parcelize
    @Serializable
    data class Parameters(
        val path: String = ""
    ): Parcelable

    companion object {
        fun instance(path: String) = OneActionItemAction(Parameters(path))
    }
}
