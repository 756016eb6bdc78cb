package utils

import android.content.Context
import app.util.isTablet
import app.util.isTvDevice

/**
 * The device category that page templates and menus are keyed by: "tv", "tablet" or "mobile".
 */
fun Context.getDeviceCategory(): String = when {
    isTvDevice -> "tv"
    isTablet -> "tablet"
    else -> "mobile"
}
