package theme

import tv.accedo.one.app.R

/** Text appearance styles of the dynamic UI. */
object TextStyles {
    /** Text of the search field. */
    val SEARCH = R.style.TextAppearance_App_Search
}
