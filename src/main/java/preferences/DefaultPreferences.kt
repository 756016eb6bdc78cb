package preferences

import android.content.Context
import android.content.SharedPreferences

/** The app's default shared preferences ("<package>_preferences"), where ad SDKs read IAB keys. */
fun Context.getDefaultPreferences(): SharedPreferences =
    getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)
