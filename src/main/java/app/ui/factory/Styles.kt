package app.ui.factory

import tv.accedo.one.app.R

/** View styles of the dynamic UI's components. */
object Styles {
    /** Horizontal progress bar of a progress bar component. */
    val ProgressBarStyle = R.style.ProgressBar_Component
}
