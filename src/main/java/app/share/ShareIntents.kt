package app.share

import android.content.Intent

object ShareIntents {
    /** A plain-text send intent carrying [text]. */
    fun createShareIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
}
