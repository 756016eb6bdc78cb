/*
 * Holds two optional show fields as navigation arguments and copies them to and from a Bundle
 * under the keys "tvShowId" and "tvShowTitle"; fromBundle reads back what toBundle writes, and a
 * missing key reads back as null.
 */
package downloads.args

import android.os.Bundle
import androidx.navigation.NavArgs

data class DownloadsFragmentArgs(
    val tvShowId: String? = null,
    val tvShowTitle: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val __result = Bundle()
        // A null value is still stored under its key, so fromBundle finds the key and reads back
        // null.
        __result.putString("tvShowId", this.tvShowId)

        __result.putString("tvShowTitle", this.tvShowTitle)

        return __result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DownloadsFragmentArgs {
            bundle.setClassLoader(DownloadsFragmentArgs::class.java.classLoader)
            val __tvShowId : String?
            if (bundle.containsKey("tvShowId")) {
                __tvShowId = bundle.getString("tvShowId")
            } else {
                __tvShowId = null
            }

            val __tvShowTitle : String?
            if (bundle.containsKey("tvShowTitle")) {
                __tvShowTitle = bundle.getString("tvShowTitle")
            } else {
                __tvShowTitle = null
            }

            return DownloadsFragmentArgs(__tvShowId, __tvShowTitle)
        }
    }
}
