package ui.theme

import tv.accedo.one.app.R

/** Theme resources read by the view helpers in ui.style. */
object ThemeAttrs {
    /** Ripple drawable used as a view foreground; its colour is set by setRippleColor. */
    val rippleColor: Int get() = R.drawable.ripple_foreground
}
