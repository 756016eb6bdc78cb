/*
 * Reports whether picture-in-picture is active or permitted, and brings the activity back out of
 * it. Views resolve through their fragment, fragments through their activity, and the activity
 * reads the platform flag present from API 24. A missing owner or an older API yields false.
 */
package app.util

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment

val Activity.isInPictureInPictureModeCompat: Boolean
    get() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInPictureInPictureMode
        } else {
            false
        }

val View.isInPictureInPictureModeCompat: Boolean
    get() =
        try {
            // findFragment throws IllegalStateException when the view is not inside a fragment, so
            // the view's context is used instead.
            findFragment<Fragment>().isInPictureInPictureModeCompat
        } catch (e: IllegalStateException) {
            context.getActivity()?.isInPictureInPictureModeCompat ?: false
        }

val Fragment.isInPictureInPictureModeCompat: Boolean
    get() =
        activity?.isInPictureInPictureModeCompat ?: false

fun Context.isPictureInPictureAllowed(): Boolean {
    val appOpsManager = getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
    // Checks the picture-in-picture app op for this app's uid and package. Below API 26, or
    // without the service, it counts as not allowed.
    return appOpsManager?.run {
        when {
            // in API 29, AppOpsManager.unsafeCheckOpNoThrow is now used
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    packageName,
                ) == AppOpsManager.MODE_ALLOWED
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    packageName,
                ) == AppOpsManager.MODE_ALLOWED
            else -> false
        }
    } ?: false
}

/**
 * Relaunches the activity when it is in picture-in-picture mode.
 */
fun Activity.relaunchActivityForPip() {
    if (isInPictureInPictureModeCompat) {
        val relaunchIntent =
            Intent(intent).apply {
                // Assigning flags replaces any flags on the copied launch intent, and setting the
                // package limits the intent to this app.
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                `package` = packageName
            }
        startActivity(relaunchIntent)
    }
}
