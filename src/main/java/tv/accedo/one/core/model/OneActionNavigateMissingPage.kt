/*
 * Models an action that opens a missing-page screen, serialized under the type name
 * "NAVIGATE_TO_MISSING_PAGE"; instance builds one using the default field value.
 */
package tv.accedo.one.core.model

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
@SerialName("NAVIGATE_TO_MISSING_PAGE")
data class OneActionNavigateMissingPage(private val ignored: String = "") : OneAction(),
    OneActionNavigate {
    companion object {
        fun instance() = OneActionNavigateMissingPage()
    }
}
