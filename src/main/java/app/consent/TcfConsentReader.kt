package app.consent

import android.content.Context

/**
 * Reads the consent strings a consent management platform stores under the IAB keys in the
 * default shared preferences.
 */
class TcfConsentReader(private val context: Context) {
    /** The IAB TCF v2 consent string, or "" when none is stored. */
    fun readTcfString(): String =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            .getString("IABTCF_TCString", null) ?: ""
}
