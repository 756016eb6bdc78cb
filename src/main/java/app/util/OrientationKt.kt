package app.util

import android.content.Context
import android.content.res.Configuration

/** True when the screen is in landscape; false without a context. */
val Context?.isLandscape: Boolean
    get() = this?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
