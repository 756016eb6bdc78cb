package app.util

import android.content.Context
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin

/** The device uuid analytics send as client id (the same one the device info carries). */
fun Context.getDeviceUuid(): String = deviceUuid

/** Logs whether a consent state left the plugin's collection enabled. */
fun ConsentAwarePlugin.logIf(collectionEnabled: Boolean) = logConsentOptOut(!collectionEnabled)
