package app.util

import android.content.Context

/** A screen narrower than 600dp (a phone in portrait). */
fun Context.isCompactScreen(): Boolean = resources.configuration.smallestScreenWidthDp < 600
