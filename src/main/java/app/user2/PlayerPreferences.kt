/*
 * Persists the viewer's preferred audio and subtitle tracks in a private SharedPreferences file
 * named after the app package. Each preference is three strings: an id, a language code and a
 * label. Save writes all three keys through one editor, clear removes all three, and get reads
 * them back. Every operation logs the values it handles.
 */
package app.user2

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import app.logging.Logger

class PlayerPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("${context.packageName}:playerSettings", MODE_PRIVATE)

    /**
     * Missing keys read as "", not null, so after clearPreferredAudio this returns Triple("", "",
     * ""), which looks the same as a preference saved with three empty strings.
     */
    fun getPreferredAudio(): Triple<String, String, String> {
        return Triple(
            prefs.getString("audioLanguageId", "") ?: "",
            prefs.getString("audioLanguageCode", "") ?: "",
            prefs.getString("audioLabel", "") ?: ""
        ).also {
            Logger.i("Found preferred audio: ${it.first}, ${it.second}, ${it.third}")
        }
    }

    fun getPreferredSubtitle(): Triple<String, String, String> {
        return Triple(
            prefs.getString("subtitleLanguageId", "") ?: "",
            prefs.getString("subtitleLanguageCode", "") ?: "",
            prefs.getString("subtitleLabel", "") ?: ""
        ).also {
            Logger.i("Found preferred subtitle: ${it.first}, ${it.second}, ${it.third}")
        }
    }

    fun clearPreferredAudio() {
        // apply() writes to disk asynchronously, but the in-memory copy changes at once, so a
        // following getPreferredAudio already sees the removal.
        prefs.edit()
            .remove("audioLanguageId")
            .remove("audioLanguageCode")
            .remove("audioLabel")
            .apply()

        Logger.i("Removed preferred audio settings")
    }

    fun clearPreferredSubtitle() {
        prefs.edit()
            .remove("subtitleLanguageId")
            .remove("subtitleLanguageCode")
            .remove("subtitleLabel")
            .apply()

        Logger.i("Removed preferred subtitle settings")
    }


    /**
     * The three keys go into one editor, so a reader never sees a new id paired with an old
     * language code or label.
     */
    fun savePreferredAudio(id: String, languageCode: String, label: String) {
        prefs.edit()
            .putString("audioLanguageId", id)
            .putString("audioLanguageCode", languageCode)
            .putString("audioLabel", label)
            .apply()

        Logger.i("Saved preferred audio: $id, $languageCode, $label")
    }

    fun savePreferredSubtitle(id: String, languageCode: String, label: String) {
        prefs.edit()
            .putString("subtitleLanguageId", id)
            .putString("subtitleLanguageCode", languageCode)
            .putString("subtitleLabel", label)
            .apply()

        Logger.i("Saved preferred subtitle: $id, $languageCode, $label")
    }
}
