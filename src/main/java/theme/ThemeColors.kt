package theme

import tv.accedo.one.app.R

/** Colour resources of the app theme, by the role the dynamic UI gives them. */
object ThemeColors {
    val primary = R.color.primaryColor
    val secondary = R.color.colorSecondary
    val promo = R.color.purple
    val accent = R.color.accent
    val borderColor = R.color.focusBorderColor

    val primaryButtonText = R.color.buttonTextColorPrimary
    val primaryButtonStroke = R.color.atv_primary_button_active_color
    val primaryButtonFill = R.color.primaryColor
    val secondaryButtonText = R.color.buttonSecondaryTextColor
    val secondaryButtonStroke = R.color.secondary
    val secondaryButtonFill = R.color.atv_primary_button_background_color
    val promoButtonText = R.color.white
    val promoButtonStroke = R.color.purple
    val promoButtonFill = R.color.purple

    val focusText = R.color.foregroundActivatedColor
    val focusHighlight = R.color.focusColor
    val focusLine = R.color.focusBorderColor
    // the text on the focus box (focusLine), in the page's background colour to read on it
    val focusBoxText = R.color.backgroundColor
    val selected = R.color.button_selected_color

    val roundedBackground = R.color.surface2
    val progressColor = R.color.accent
    val menuBackground = R.color.navigation_bar_background
    val menuGradient = R.color.backgroundColorDark
    val solidBackground = R.color.backgroundColor
    val searchFieldForeground = R.color.textColorPrimary
    val searchFieldBackground = R.color.surface2
    val placeholderBackground = R.color.colorCardLoadingPrimary
}
