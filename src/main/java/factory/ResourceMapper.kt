package factory

import tv.accedo.one.app.R

/** Dimension resources of the button component views. */
object ResourceMapper {
    /** Height of a button. */
    val icon = R.dimen.button_height
    /** Height of the icon inside a button. */
    val iconHeight = R.dimen.button_icon_height
    /** Horizontal padding of a button that shows an icon. */
    val size = R.dimen.button_padding_with_icon
    /** Horizontal padding of a button without an icon. */
    val paddingDefault = R.dimen.button_padding_default
    /** Vertical padding of a button. */
    val paddingVertical = R.dimen.button_padding_vertical
}
