/*
 * Decides whether a forced update applies by turning major.minor.patch version names into integers
 * and comparing the configured minimum with the installed version. The OS check runs first, and
 * any failure counts as no update required.
 */
package app.util

import android.content.Context
import android.os.Build
import app.logging.Logger
import tv.accedo.one.core.model.config.ForceUpdate

/**
 * Converts a `major.minor.patch` version name into a comparable integer.
 */
fun parseVersionCode(version: String): Int {
    // Exactly two dots are needed, so "1.2" throws here.
    if (version.count { it == '.' } != 2) {
        throw RuntimeException("ForcedUpdate: Version $version of invalid format. Skipping.")
    }
    // Letters, underscores and hyphens are removed, so "2.3.4-beta" becomes "2.3.4" and then
    // 2003004.
    val version0 = Regex("[a-zA-Z_-]").replace(version, "")
    val parts = version0.split(".")
    // The minor and patch parts must stay below 1000, or they overlap the next field.
    return parts[0].toInt() * 1000000 + parts[1].toInt() * 1000 + parts[2].toInt()
}

fun ForceUpdate.isUpdateRequired(
    context: Context,
    sdkInt: Int = Build.VERSION.SDK_INT
): Boolean {
    // Ignore if lower SDK version then required
    if (properties.minimumRequiredOSVersion > sdkInt) {
        // A device below the minimum OS level is never forced to update.
        return false
    }

    // Get current app version
    try {
        val packageManager = context.packageManager
        if (packageManager == null) {
            throw RuntimeException("ForcedUpdate: Failed to acquire PackageManager (?).")
        }
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)

        val minimumRequiredAppVersion = parseVersionCode(properties.minimumRequiredAppVersion)
        val currentAppVersion = parseVersionCode(packageInfo.versionName!!)
        return minimumRequiredAppVersion > currentAppVersion
    } catch (e: Exception) {
        Logger.error(e)
        return false
    }
}
