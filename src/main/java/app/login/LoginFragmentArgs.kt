/*
 * Carries the login screen's navigation arguments and converts them to and from a Bundle under the
 * keys comingFrom, itemId and entitlementTags. fromBundle handles a missing key by using the
 * constructor default, while toBundle writes every key, so a round trip keeps all three values.
 */
package app.login

import android.os.Bundle
import androidx.navigation.NavArgs

data class LoginFragmentArgs(
    val comingFrom: String = "",
    val itemId: String? = null,
    val entitlementTags: Array<String>? = null,
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LoginFragmentArgs {
            bundle.classLoader = LoginFragmentArgs::class.java.classLoader

            // A missing key falls back to an empty string, but a key that is present with a null
            // value is rejected.
            val comingFrom = if (bundle.containsKey("comingFrom")) {
                bundle.getString("comingFrom") 
                    ?: throw IllegalArgumentException("Argument \"comingFrom\" is marked as non-null but was passed a null value.")
            } else {
                ""
            }
            val itemId = if (bundle.containsKey("itemId")) bundle.getString("itemId") else null
            val entitlementTags = if (bundle.containsKey("entitlementTags")) bundle.getStringArray("entitlementTags") else null

            return LoginFragmentArgs(comingFrom, itemId, entitlementTags)
        }
    }

    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("comingFrom", comingFrom)
        result.putString("itemId", itemId)
        result.putStringArray("entitlementTags", entitlementTags)
        return result
    }
}
