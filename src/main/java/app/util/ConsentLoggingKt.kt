/*
 * Debug logging helpers: Timber output that depends on a flag, lists and maps printed as JSON with
 * two-space indentation, and a plugin's consent opt-out state logged under its class name.
 */
package app.util

import timber.log.Timber

import org.json.JSONArray
import org.json.JSONObject
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin

fun Timber.Tree.logIf(isEnabled: Boolean, message: String?) {
    if (isEnabled) d(message)
}

fun List<*>.toJsonArrayString(): String {
    return JSONArray(this).toString(2)
}

fun Map<*, *>.toJsonObjectString(): String {
    return JSONObject(this).toString(2)
}

fun ConsentAwarePlugin.logConsentOptOut(consentOptOut: Boolean?, customMsg: String = "") {
    // A null flag is reported as NOT_SET, which keeps it apart from an explicit false.
    val status = when (consentOptOut) {
        true -> "ON"
        false -> "OFF"
        else -> "NOT_SET"
    }
    Timber.tag(javaClass.simpleName).i("Consent opt-out is turned $status. $customMsg")
}
