package app.util

import org.json.JSONArray
import org.json.JSONObject
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin

fun Z8.a_2.b_2.logIf(isEnabled: Boolean, message: String?) {
    if (isEnabled) a(message)
}

fun List<*>.toJsonArrayString(): String {
    // The argument 2 pretty-prints with two-space indentation.
    return JSONArray(this).toString(2)
}

fun Map<*, *>.toJsonObjectString(): String {
    return JSONObject(this).toString(2)
}

fun ConsentAwarePlugin.logConsentOptOut(consentOptOut: Boolean?, customMsg: String = "") {
    // A null value is logged as NOT_SET, which is kept distinct from false (OFF).
    val status = when (consentOptOut) {
        true -> "ON"
        false -> "OFF"
        else -> "NOT_SET"
    }
    Z8.a_2.a.s(javaClass.simpleName).n("Consent opt-out is turned $status. $customMsg")
}
