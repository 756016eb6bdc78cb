/*
 * Builds navigation directions from registration to in-app purchase, carrying an optional item id
 * and entitlement tags as Bundle arguments.
 */
package tv.accedo.one.app.authentication.pages.register

import tv.accedo.one.app.R
import android.os.Bundle
import androidx.navigation.NavDirections

class RegisterActions {

  companion object {

    fun create(itemId: String?, entitlementTags: Array<String>?): NavDirections = ActionRegisterToIAP(
        itemId,
        entitlementTags,
    )
  }

  data class ActionRegisterToIAP(
      val itemId: String? = null,
      val entitlementTags: Array<String>? = null,
  ) : NavDirections {

    override val actionId = R.id.actionRegisterToIAP

    override val arguments: Bundle
      get() = Bundle().apply {
        putString("itemId", itemId)
        // Null values are stored under their keys rather than omitted.
        putStringArray("entitlementTags", entitlementTags)
      }
  }
}
