package app.di

import tv.accedo.one.app.R

/** Styleable attribute arrays of the app's custom views. */
object StyleableAttrs {
    /** LoadingSpinner: index 0 = progress type (0 spinner, 1 horizontal bar). */
    val LOADING_SPINNER_STYLEABLE: IntArray get() = R.styleable.LoadingSpinner

    /** NoResultView: index 0 = description, 1 = icon, 2 = title. */
    val NO_RESULTS_VIEW_STYLEABLE: IntArray get() = R.styleable.NoResultView
}
