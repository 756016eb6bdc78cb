package util

import android.content.Context
import app.util.isTvDevice

/** Whether the app lays out for TV, with its navigation in a side bar. */
val Context?.isSidebarLayout: Boolean
    get() = isTvDevice
