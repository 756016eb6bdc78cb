/*
 * Carries the authentication screen's navigation arguments and converts them to and from a Bundle;
 * only authNavStart is required, and the other two default to null.
 */
package app.navigation2

import android.os.Bundle
import androidx.navigation.NavArgs

public data class AuthenticationActivityArgs(
    public val authNavStart: String,
    public val itemId: String? = null,
    public val entitlementTags: Array<String>? = null,
) : NavArgs {
    public fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("authNavStart", this.authNavStart)
        // Null values are still stored, so fromBundle finds the keys and reads them back as null.
        result.putString("itemId", this.itemId)
        result.putStringArray("entitlementTags", this.entitlementTags)
        return result
    }

    public companion object {
        @JvmStatic
        @JvmName(name = "fromBundle")
        public fun fromBundle(bundle: Bundle): AuthenticationActivityArgs {
            val result = AuthenticationActivityArgs(
                authNavStart = kotlin.run {
                    // The class loader is set before any value is read from the bundle.
                    bundle.classLoader = AuthenticationActivityArgs::class.java.classLoader
                    // Both a missing key and a stored null throw IllegalArgumentException, since
                    // authNavStart has no default.
                    if (!bundle.containsKey("authNavStart")) {
                        throw IllegalArgumentException("Required argument \"authNavStart\" is missing and does not have an android:defaultValue")
                    }
                    bundle.getString("authNavStart") ?: throw IllegalArgumentException("Argument \"authNavStart\" is marked as non-null but was passed a null value.")
                },
                itemId = kotlin.run {
                    // An absent key yields null, the same as a key stored with null.
                    if (bundle.containsKey("itemId")) {
                        bundle.getString("itemId")
                    } else {
                        null
                    }
                },
                entitlementTags = kotlin.run {
                    if (bundle.containsKey("entitlementTags")) {
                        bundle.getStringArray("entitlementTags")
                    } else {
                        null
                    }
                }
            )
            return result
        }
    }
}
