package store

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Intents that open the app's page in an app store, the store app first and its web page second. */
object StoreIntents {
    fun updateIntent(context: Context): Array<Intent> {
        val packageName = context.packageName
        return arrayOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")),
        )
    }
}
