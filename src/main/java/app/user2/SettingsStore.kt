/*
 * Stores app settings in one private SharedPreferences file. A second file holds a boolean per key
 * that records whether the user set that key. The setters write the value and then mark the key as
 * user-set. The getters return a default when the key is missing or holds a different type.
 * resetSettingsToConfig aligns the stored settings with the "more" items of an S3Config: it writes
 * defaults for new keys and removes stale ones, but keeps the legal terms version and the
 * preferred language.
 */
package app.user2

import android.app.Application
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import app.util.forEachMoreItem
import tv.accedo.one.core.model.config.S3Config

open class SettingsStore(application: Application) {
    companion object {
        private const val KEY_LEGAL_CONDITIONS = "legalTermsAndConditionVersion"
        private const val userPreferredLanguageKey = "user_preferred_language"
    }

    open val userSetPrefs: SharedPreferences =
        application.getSharedPreferences("${application.packageName}:settingsSetByUser", MODE_PRIVATE)

    open val settingsPrefs: SharedPreferences =
        application.getSharedPreferences("${application.packageName}:settings", MODE_PRIVATE)

    open fun isSetByUser(key: String): Boolean {
        return userSetPrefs.getBoolean(key, false)
    }

    /**
     * Reads through the all snapshot, so a stored value of any type is returned. The default
     * applies only when the key is absent.
     */
    open fun getAnyValue(key: String, defaultValue: Any?): Any? {
        return settingsPrefs.all[key] ?: defaultValue
    }

    open fun setValue(key: String, value: Any) {
        val preferences = settingsPrefs.edit()
        // A value of any other type writes nothing, but markSetByUser still runs afterwards.
        when (value) {
            is Int -> preferences.putInt(key, value)
            is Long -> preferences.putLong(key, value)
            is Boolean -> preferences.putBoolean(key, value)
            is Float -> preferences.putFloat(key, value)
            is String -> preferences.putString(key, value)

        }
        preferences.apply()
        markSetByUser(key, true)
    }

    open fun getString(key: String, defaultValue: String = ""): String {
        return try {
            settingsPrefs.getString(key, defaultValue) ?: defaultValue
        } catch (e: ClassCastException) {
            defaultValue
        }
    }

    open fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return try {
            settingsPrefs.getBoolean(key, defaultValue)
        } catch (e: ClassCastException) {
            defaultValue
        }
    }

    open fun setString(key: String, value: String) {
        settingsPrefs.edit().putString(key, value).apply()
        markSetByUser(key, true)
    }

    open fun setBoolean(key: String, value: Boolean) {
        settingsPrefs.edit().putBoolean(key, value).apply()
        markSetByUser(key, true)
    }

    private fun markSetByUser(key: String, isByUser: Boolean) {
        userSetPrefs.edit().putBoolean(key, isByUser).apply()
    }

    open fun getPreferredLanguage() = getString(userPreferredLanguageKey)

    open fun setPreferredLanguage(language: String) {
        // Unlike setString, this setter does not mark the key as set by the user.
        settingsPrefs.edit().putString(userPreferredLanguageKey, language).apply()
    }

    open fun getLegalTermsVersion() = getString(KEY_LEGAL_CONDITIONS, "")

    open fun setLegalTermsVersion(version: String) = setString(KEY_LEGAL_CONDITIONS, version)

    open fun resetSettingsToConfig(s3Config: S3Config) {
        val prefs = settingsPrefs
        val editor = prefs.edit()
        // Keys in this set are never removed from the settings.
        val preservedKeys = mutableSetOf(KEY_LEGAL_CONDITIONS, userPreferredLanguageKey)

        s3Config.more.forEachMoreItem { more ->
            more.key.takeIf { it.isNotEmpty() }?.let { key ->
                preservedKeys.add(key)
                // Only keys that are absent get a default, so values already stored survive a
                // reset.
                if (key !in prefs) {
                    when (more.type) {
                        "checkBox" -> (more.default as? Boolean)?.let {
                            editor.putBoolean(key, it)
                        }

                        "selectionList" -> setValue(key, more.default)
                    }
                    markSetByUser(key, false)
                }
            }
        }

        // Keys that no config item lists are removed. For example, a stored key that no longer
        // appears in s3Config.more is deleted, while its flag in userSetPrefs stays.
        prefs.all.keys
            .filter { it !in preservedKeys }
            .forEach { editor.remove(it) }

        // One apply writes both the checkbox defaults and all the removals.
        editor.apply()
    }
}
