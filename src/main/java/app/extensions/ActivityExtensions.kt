/*
 * Small Activity helpers: a one-shot back-press override that runs custom code and then lets back
 * handling continue, checks for a visible splash or an empty navigation back stack, and an
 * orientation lock chosen by device size.
 */
package app.extensions

import tv.accedo.one.app.R
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.fragment.NavHostFragment
import app.util.isLargeFormFactor
import app.util.isTablet
import tv.accedo.one.app.customview.SplashView

/**
 * Convenience method to add back button override callback to activity
 */
inline fun OnBackPressedDispatcher.addBackPressedCallback(
    lifecycleOwner: LifecycleOwner,
    crossinline callback: () -> Unit,
) {
    // The callback runs once, then disables and unregisters itself before calling the dispatcher's
    // onBackPressed, so the same press reaches the next enabled callback or the default behaviour
    // instead of looping back here.
    addCallback(
        lifecycleOwner,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                callback()
                isEnabled = false
                remove()
                onBackPressed()
            }
        }
    )
}

/**
 * False when the layout has no splash view.
 */
fun Activity.isSplashShown() = findViewById<SplashView>(R.id.splash)?.isVisibleAndOpaque ?: false

/**
 * True when there is no primary navigation fragment, or when its controller has no current back
 * stack entry.
 */
fun FragmentActivity.hasNoNavDestination() = supportFragmentManager.primaryNavigationFragment?.let { navHost ->
    NavHostFragment.findNavController(navHost).currentBackStackEntry
} == null

/**
 * Locks the screen orientation depending on the device type
 */
@SuppressLint("SourceLockedOrientationActivity")
fun Activity.lockOrientationForDevice() {
    if (this.isTablet || isLargeFormFactor(this)) {
        // Tablets and large form factors: landscape
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    } else {
        // Phones: portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }
}
