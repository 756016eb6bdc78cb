package util

import android.content.Context

/** The still-watching prompts need a context to show their dialog: a detached screen has none. */
fun Context?.isFeatureSupported(): Boolean = this != null

/** The live still-watching prompt runs on the same devices as the on-demand one. */
fun Context?.isSupportedDevice(): Boolean = isFeatureSupported()
