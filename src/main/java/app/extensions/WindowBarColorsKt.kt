package app.extensions

import android.os.Build
import android.view.Window
import androidx.annotation.ColorInt
import androidx.core.view.WindowInsetsControllerCompat
import app.util.getThemeColor
import app.util.isLightColor
import tv.accedo.one.app.R

/**
 * Sets the navigation bar color.
 *
 * On API 26+, the color is always applied and the bar icons follow its lightness.
 * On older devices, the color is only applied when it is dark.
 */
fun Window.applyNavigationBarColor(@ColorInt navigationBarColor: Int) {
    val isLightColor = navigationBarColor.isLightColor()
    val isApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    // Below API 26 light navigation bar icons cannot be requested. A light color is skipped there,
    // so the icons stay readable.
    if (!isApi26 && !isLightColor) {
        this.navigationBarColor = navigationBarColor
    } else if (isApi26) {
        this.navigationBarColor = navigationBarColor
        // True requests dark icons, for contrast on a light bar.
        WindowInsetsControllerCompat(this, this.decorView)
            .isAppearanceLightNavigationBars = isLightColor
    }
}

/**
 * Sets the status bar color.
 *
 * On API 23+, the color is always applied and the bar icons follow its lightness.
 * On older devices, the color is only applied when it is dark.
 */
fun Window.applyStatusBarColor(@ColorInt statusBarColor: Int) {
    val isLightColor = statusBarColor.isLightColor()
    val isApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    // Below API 23 light status bar icons cannot be requested. A light color is skipped there, as
    // for the navigation bar.
    if (!isApi23 && !isLightColor) {
        this.statusBarColor = statusBarColor
    } else if (isApi23) {
        this.statusBarColor = statusBarColor
        WindowInsetsControllerCompat(this, this.decorView)
            .isAppearanceLightStatusBars = isLightColor
    }
}

/**
 * Applies the app's status bar and navigation bar colors.
 */
fun Window.applyThemeBarColors() {
    // Color resources for the status bar and the navigation bar.
    this.applyStatusBarColor(this.context.getThemeColor(R.color.page_status_bar))
    this.applyNavigationBarColor(this.context.getThemeColor(R.color.navigation_bar_background))
}
