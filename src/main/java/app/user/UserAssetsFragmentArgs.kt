/*
 * Converts the single navigation argument "type" between a Bundle and this typed holder. toBundle
 * writes it under the key "type", and fromBundle reads the same key back, so the two keys must
 * stay identical. Both directions check at runtime whether UserAssetsType implements Parcelable or
 * Serializable and throw UnsupportedOperationException if it implements neither.
 */
package app.user

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import tv.accedo.one.app.user.UserAssetsType

data class UserAssetsFragmentArgs(
    val type: UserAssetsType
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a type implementing both interfaces is stored with
        // putParcelable.
        if (Parcelable::class.java.isAssignableFrom(UserAssetsType::class.java)) {
            result.putParcelable("type", this.type as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(UserAssetsType::class.java)) {
            result.putSerializable("type", this.type as Serializable)
        } else {
            throw UnsupportedOperationException(UserAssetsType::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UserAssetsFragmentArgs {
            // Sets the class loader so that a Parcelable value can be unmarshalled with this app's
            // classes.
            bundle.classLoader = UserAssetsFragmentArgs::class.java.classLoader
            val __type : UserAssetsType?
            if (bundle.containsKey("type")) {
                if (Parcelable::class.java.isAssignableFrom(UserAssetsType::class.java) ||
                    Serializable::class.java.isAssignableFrom(UserAssetsType::class.java)) {
                    // bundle.get returns the value however it was stored, so one cast covers both
                    // branches. A value of another type fails here with ClassCastException.
                    __type = bundle.get("type") as UserAssetsType?
                    if (__type == null) {
                        throw IllegalArgumentException("Argument \"type\" is marked as non-null " +
                                "but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(UserAssetsType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // A missing key is an error because the argument has no default value to fall back
                // on.
                throw IllegalArgumentException("Required argument \"type\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return UserAssetsFragmentArgs(__type)
        }
    }
}
