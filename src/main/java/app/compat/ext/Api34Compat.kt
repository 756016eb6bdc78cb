/*
 * Adds an API 34 branch on top of the suppression compat. b() returns U6.a_2 when the reflected
 * SDK level is at least 34, and otherwise returns the inherited result.
 */
package app.compat.ext

import android.os.Build
import app.compat.SuppressionCompat

open class Api34Compat : SuppressionCompat() {
    override fun b(): T6.c_2 =
        if (isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
            U6.a_2()
        } else {
            super.b()
        }

    fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = Api34SdkVersion.sdkInt
        // A null level counts as new enough for any version. That happens when reflection failed
        // or gave a non-positive value, so then the newest branch is taken.
        return sdkInt == null || sdkInt >= version
    }

    // SDK_INT read by reflection; null when it is not available or not positive
    object Api34SdkVersion {
        @JvmField
        val sdkInt: Int? =
            try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }?.takeIf { it > 0 }
    }
}
