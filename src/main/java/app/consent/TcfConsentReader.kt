package app.consent

import android.content.Context
import preferences.getDefaultPreferences

/**
 * Reads the consent strings a consent management platform stores under the IAB keys in the
 * default shared preferences.
 */
class TcfConsentReader(private val context: Context) {
    /** The IAB TCF v2 consent string, or "" when none is stored. */
    fun readTcfString(): String =
        context.getDefaultPreferences().getString("IABTCF_TCString", null) ?: ""

    /** The IAB TCF v2 consent string, or null when none is stored. */
    fun tcString(): String? = readTcfString().ifEmpty { null }

    /** The IAB US privacy (CCPA) string, or null when none is stored. */
    fun usPrivacyString(): String? = context.getDefaultPreferences().getString("IABUSPrivacy_String", null)
}
