package app.util

import android.content.Context

/** A screen narrower than 600dp (a phone in portrait). */
fun Context.isCompactScreen(): Boolean = resources.configuration.smallestScreenWidthDp < 600

/** A TV or a Chrome OS device: a screen larger than a tablet's. */
fun isLargeFormFactor(context: Context): Boolean = context.isTvDevice || context.isChromeOsDevice
