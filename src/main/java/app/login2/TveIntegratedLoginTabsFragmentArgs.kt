/*
 * Holds the required provider id navigation argument for the integrated login tabs screen, and
 * writes it to and reads it from a Bundle under the key "providerId".
 */
package app.login2

import android.os.Bundle
import androidx.navigation.NavArgs

data class TveIntegratedLoginTabsFragmentArgs(
  val providerId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("providerId", this.providerId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): TveIntegratedLoginTabsFragmentArgs {
      // The bundle's class loader is set before any value is read from it.
      bundle.classLoader = TveIntegratedLoginTabsFragmentArgs::class.java.classLoader
      val __providerId : String?
      if (bundle.containsKey("providerId")) {
        __providerId = bundle.getString("providerId")
        if (__providerId == null) {
          throw IllegalArgumentException("Argument \"providerId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"providerId\" is missing and does not have an android:defaultValue")
      }
      return TveIntegratedLoginTabsFragmentArgs(__providerId)
    }
  }
}
