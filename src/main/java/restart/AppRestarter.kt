package restart

import android.content.Context
import android.content.Intent

/** Restarts the app from its launcher activity in a new task (after a language change). */
object AppRestarter {
    fun createRestartIntent(context: Context): Intent {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        return Intent.makeRestartActivityTask(launch.component).setPackage(context.packageName)
    }
}
