/*
 * Maps each named text class to the int id of its text appearance style in the generated R class,
 * so callers pass these wherever a style resource id is expected, such as
 * TextView.setTextAppearance.
 */
package app.device

import tv.accedo.one.app.R

/**
 * The text appearance (R.style) of each text class of the page components.
 */
object TextSizes {
    val BODY: Int = R.style.TextAppearance_App_Body
    val CAPTION_1: Int = R.style.TextAppearance_App_Caption1
    val CAPTION_2: Int = R.style.TextAppearance_App_Caption2
    val FOOTNOTE: Int = R.style.TextAppearance_App_Footnote
    val HEADLINE: Int = R.style.TextAppearance_App_Headline
    val SUBTITLE: Int = R.style.TextAppearance_App_Subtitle
    val TITLE: Int = R.style.TextAppearance_App_Title
    val TITLE_1: Int = R.style.TextAppearance_App_Title1
    val TITLE_2: Int = R.style.TextAppearance_App_Title2
    val TITLE_3: Int = R.style.TextAppearance_App_Title3
    val CALLOUT: Int = R.style.TextAppearance_App_Callout
}
