package app.compat

import android.os.Build

/**
 * Uses the platform's [Throwable.addSuppressed] when the running Android version provides it.
 */
open class SuppressionCompat : J6.a_2() {
    /**
     * An unknown SDK level counts as new enough, so the platform call is tried rather than
     * skipped.
     */
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    override fun a(
        cause: Throwable,
        exception: Throwable,
    ) {
        // addSuppressed exists from API 19 (KITKAT), so older devices use the inherited fallback.
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.a(cause, exception)
        }
    }

    // SDK_INT read by reflection; null when it is not available or not positive
    object SdkVersion {
        @JvmField
        val sdkInt: Int? =
            try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }?.takeIf { it > 0 }
    }
}
