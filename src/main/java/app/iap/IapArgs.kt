package app.iap

import android.os.Bundle
import androidx.navigation.NavArgs

/** The purchase screen's arguments: the item to filter offers by and the entitlement tags to offer (null for all). */
data class IapArgs(val itemId: String? = null, val entitlementTags: Array<String>? = null) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply {
        putString("itemId", itemId)
        putStringArray("entitlementTags", entitlementTags)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): IapArgs =
            IapArgs(bundle.getString("itemId"), bundle.getStringArray("entitlementTags"))
    }
}
