package viewfactory

import tv.accedo.one.app.R

/** Layouts the dynamic UI inflates. */
object ViewLayouts {
    /** The item a slider shows while its next page loads; holds [ViewTags.progressBar]. */
    val progressBar = R.layout.slider_progress_item
}
