package purchase

import tv.accedo.one.app.iap.ConfigStateHolderArgs

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of the purchase destination (fragmentPurchase): the same item and entitlement tags as
 * the purchase screen takes.
 */
data class PurchaseFragmentArgs(
    val itemId: String? = null,
    val entitlementTags: Array<String>? = null
) : NavArgs {
    fun toBundle(): Bundle = ConfigStateHolderArgs(itemId, entitlementTags).toBundle()

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PurchaseFragmentArgs =
            ConfigStateHolderArgs.fromBundle(bundle).let { PurchaseFragmentArgs(it.itemId, it.entitlementTags) }
    }
}
