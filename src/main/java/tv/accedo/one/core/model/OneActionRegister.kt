package tv.accedo.one.core.model

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "REGISTER" identifies this action in serialized form, so renaming it stops
 * existing payloads from decoding to this class.
 */
@Serializable
@SerialName("REGISTER")
@Parcelize
class OneActionRegister(override var isFromDeeplink: Boolean = false) :
  OneAction(),
  OneActionAuthenticate,
  TrackableAction {
  companion object {
    /**
     * Constructs a OneActionRegister instance.
     * @param[isFromDeeplink] indicate if the action was triggered from a deeplink intent. Defaulted to false.
     */
    fun instance(isFromDeeplink: Boolean = false) = OneActionRegister(isFromDeeplink)
  }
}
