/*
 * Serializable, parcelable action, tagged RESTORE_PURCHASE when serialized, that carries no data.
 */
package tv.accedo.one.core.model

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("RESTORE_PURCHASE")
@Parcelize
class OneActionRestorePurchase : OneAction() {
  companion object {
    /**
     * Each call returns a new instance.
     */
    fun instance() = OneActionRestorePurchase()
  }
}
