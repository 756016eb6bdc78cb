package tv.accedo.one.app.iap

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of the purchase screen: the item to buy access to and the entitlement tags that would
 * grant it, both optional. A deeplink gives the tags as one comma-separated string.
 */
data class ConfigStateHolderArgs(
    val itemId: String? = null,
    val entitlementTags: Array<String>? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val __result = Bundle()
        __result.putString("itemId", this.itemId)
        __result.putStringArray("entitlementTags", this.entitlementTags)
        return __result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ConfigStateHolderArgs {
            bundle.setClassLoader(ConfigStateHolderArgs::class.java.classLoader)
            val __entitlementTags = bundle.getStringArray("entitlementTags")
                ?: bundle.getString("entitlementTags")?.split(",")?.filter { it.isNotBlank() }?.toTypedArray()
            return ConfigStateHolderArgs(bundle.getString("itemId"), __entitlementTags)
        }
    }
}
