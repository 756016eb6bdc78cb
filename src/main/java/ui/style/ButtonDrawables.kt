/*
 * Builds the drawables and color state lists that theme buttons, menus, focus highlights and
 * rounded backgrounds, resolving every color from ThemeColors through the context. ColorStateList
 * and StateListDrawable take the first state set that matches, so the state arrays here run from
 * most to least specific and end with an empty set that matches anything. Focus drawables are
 * white shapes tinted by a state list, so one shape shows a different color per state. Button
 * helpers pair a dark-theme variant mixing two theme colors with a light-theme variant built from
 * one color at several opacities.
 */
package ui.style

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.dpToPx
import app.util.dpToPxInt
import app.util.getColorWithOpacity
import app.util.getDrawableSafe
import app.util.getThemeColor
import app.util.theme
import app.util.isDarkTheme
import dynamicui.components.DrawableFactory
import theme.ThemeColors
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.GradientDirection
import tv.accedo.one.core.model.components.GradientProperty
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.config.Style

/**
 * An array of possible element states, used for setting the color of the target view via state lists.
 */
val focusStateSets = arrayOf(
        intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_checked),

        intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_selected, android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_selected),

        intArrayOf(android.R.attr.state_focused, android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_pressed),
        StateSet.NOTHING
)

/**
 * Rounded rectangle filled with the rounded background color at 20% opacity;
 * createSolidRoundedBackground below draws the same 7.5 dp shape fully opaque.
 */
fun createTranslucentBackground(context: Context): Drawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(
                ColorStateList.valueOf(
                        context.getColorWithOpacity(
                                ThemeColors.roundedBackground,
                                0.2f
                        )
                )
        )
        cornerRadius = context.dpToPx(7.5f).toFloat()
    }
}

/**
 * Create a state drawable from the icon name (<iconName>_state_(true|false)).
 *
 * @param [iconName] The name of the icon with states for generating the state selector.
 */
fun createIconStateDrawable(context: Context, iconName: String): StateListDrawable {
    // Entries are checked in order: a checked view gets the _true drawable, an unchecked one the
    // _false drawable, and the empty set is the final fallback with the same _false drawable.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_checked), context.getDrawableSafe(iconName.stateName(true)))
        addState(intArrayOf(-android.R.attr.state_checked), context.getDrawableSafe(iconName.stateName(false)))
        addState(StateSet.NOTHING, context.getDrawableSafe(iconName.stateName(false)))
    }
}

/**
 * Creates a list of colors for use with a state list, in the same order as [focusStateSets].
 */
fun createStateColors(
        @ColorInt defaultColor: Int,
        @ColorInt focusedColor: Int,
        @ColorInt pressedColor: Int,
        @ColorInt selectedColor: Int
): IntArray {
    // Index i here colors state set i of focusStateSets, so both arrays must keep the same
    // twelve-entry order. Trace: a checked, focused view that isn't pressed fails the first two
    // sets, which need pressed, and matches the third, giving focusedColor; a pressed view that is
    // neither checked, selected nor focused falls through to the eleventh set and gets
    // pressedColor.
    return intArrayOf(
        pressedColor, // state_checked & focused & pressed
        pressedColor, // state_checked & pressed
        focusedColor, // state_checked & focused
        selectedColor, // state_checked

        pressedColor, // state_selected & focused & pressed
        pressedColor, // state_selected & pressed
        focusedColor, // state_selected & focused
        selectedColor, // state_selected

        pressedColor, // focused & pressed
        focusedColor, // focused
        pressedColor, // pressed
        defaultColor // default
    )
}

/**
 * Create a background for the menu.
 */
fun createMenuBackground(context: Context, menuStyle: Style): Drawable {
    // Only "GRADIENT" gives a different result; "OPAQUE" and any other value both produce the flat
    // menu background color.
    return when (menuStyle.background) {
        "OPAQUE" -> ColorDrawable(context.getThemeColor(ThemeColors.menuBackground))

        "GRADIENT" -> {
            val gradientDrawable = DrawableFactory.createGradientDrawable(
                    GradientProperty(
                            GradientDirection.DOWN,
                            OneColor(context.getThemeColor(ThemeColors.menuGradient))
                    )
            )

            gradientDrawable
        }
        else -> ColorDrawable(context.getThemeColor(ThemeColors.menuBackground))
    }
}

/**
 * Focus background using the focus line color.
 */
fun createFocusDrawable(context: Context, focusStyle: String, padding: Rect = Rect()): Drawable {
    val focusLineColor = context.getThemeColor(ThemeColors.focusLine)
    // The unfocused state gets color 0, which is fully transparent ARGB, so nothing shows; pressed
    // uses the focus line color blended 10% toward opaque black, and checked or selected uses the
    // focus text color at 30% opacity.
    return createFocusStateDrawable(
            context,
            focusStyle,
            0,
            focusLineColor,
            ColorUtils.blendARGB(focusLineColor, 0xFF_00_00_00.toInt(), 0.1f),
            context.getColorWithOpacity(ThemeColors.focusText, 0.3f),
            padding
    )
}

/**
 * Unfocused text uses the focus text color at 70% opacity; focused text uses the box text color
 * only for the "BOX" style and the plain focus text color for every other style.
 */
fun createFocusTextColor(context: Context, focusStyle: String): ColorStateList {
    val defaultTextColor = context.getColorWithOpacity(ThemeColors.focusText, 0.7f)
    val focusTextColor = when (focusStyle) {
        "BOX" -> context.getThemeColor(ThemeColors.focusBoxText)
        else -> context.getThemeColor(ThemeColors.focusText)
    }
    return createFocusColorStateList(defaultTextColor, focusTextColor)
}

/**
 * Draws a strip along the bottom of the bounds it is given instead of filling them: its height is
 * insetBottom minus padding.top, and it is inset by padding on the left, right and bottom.
 * Example: bounds (0, 0, 200, 100) with insetBottom 12 and padding (4, 2, 4, 3) become (4, 87,
 * 196, 97), a 10 px strip. The default radius is half of insetBottom, which fully rounds the ends
 * of an unpadded strip.
 */
fun createInsetRoundedDrawable(color: Int, insetBottom: Int, radius: Float = insetBottom.toFloat() / 2, padding: Rect = Rect()): PaintDrawable {
    return object : PaintDrawable(color) {
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            super.setBounds(
                    left + padding.left,
                    bottom - insetBottom - padding.bottom + padding.top,
                    right - padding.right,
                    bottom - padding.bottom
            )
        }
    }.apply {

        setCornerRadius(radius)
    }
}

/**
 * Appends _state_ and the Boolean's text, so "play".stateName(true) is "play_state_true".
 */
fun String.stateName(state: Boolean) = "${this}_state_$state"

/**
 * Create a basic [ColorStateList] for use with a state list. The list of state sets created are
 * the following: enabled & focused, enabled & hovered, enabled & pressed, disabled & focused,
 * disabled, default.
 *
 * @param [defaultColor] The default color.
 * @param [interacted] The color when the enabled view is focused, hovered or pressed.
 * @param [disabled] The color used when the view is disabled.
 * @param [disabledInteracted] The color when the view is disabled while being focused.
 */
fun createColorStateList(
        @ColorInt defaultColor: Int,
        @ColorInt interacted: Int,
        @ColorInt disabled: Int,
        @ColorInt disabledInteracted: Int = disabled
) = ColorStateList(
    arrayOf(
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_hovered),
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
        intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_focused),
        intArrayOf(-android.R.attr.state_enabled),
        StateSet.NOTHING
    ),
    intArrayOf(
        interacted, // state enabled & focused
        interacted, // state enabled & hovered
        interacted, // state enabled & pressed
        disabledInteracted, // state disabled & focused
        disabled, // state disabled
        defaultColor // default
    )
)

/**
 * Create a [ColorStateList] given a [colorRes] using theme colors. The list of state sets created are
 * the following: none (default), focused/pressed, disabled.
 */
fun createThemeColorStates(context: Context, @ColorRes colorRes: Int): ColorStateList {
    // Only three colors are passed, so the disabled-and-focused entry falls back to the disabled
    // color: full theme color at rest, 70% opacity when focused, hovered or pressed, and 30% when
    // disabled.
    return createColorStateList(
            context.getThemeColor(colorRes),
            context.getColorWithOpacity(colorRes, 0.7f),
            context.getColorWithOpacity(colorRes, 0.3f)
    )
}

/**
 * In dark theme the resting stroke comes from the secondary stroke color and the interacted stroke
 * from the primary stroke color, each at 30% opacity when disabled; in light theme only the
 * primary stroke color is used, at varying opacity. The other get functions below follow this same
 * pattern with their own color pairs.
 */
fun getPrimaryStrokeColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.secondaryButtonStroke, ThemeColors.primaryButtonStroke)
} else {
    createThemeColorStates(context, ThemeColors.primaryButtonStroke)
}

/**
 * Shape settings come from the primary button entry of the current global theme, while stroke and
 * fill state colors come from the functions beside it; the promo and secondary backgrounds are
 * built the same way.
 */
fun createPrimaryButtonBackground(context: Context) = DrawableFactory.createButtonDrawable(context,
    GlobalBindingContext.current.theme.button.primary, strokeColor = getPrimaryStrokeColor(context), backgroundColor = getPrimaryFillColor(context))

fun getPrimaryFillColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.secondaryButtonFill, ThemeColors.primaryButtonFill)
} else {
    createThemeColorStates(context, ThemeColors.primaryButtonFill)
}

fun getPrimaryTextColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.secondaryButtonText, ThemeColors.primaryButtonText)
} else {
    createThemeColorStates(context, ThemeColors.primaryButtonText)
}

fun getPromoStrokeColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.promoButtonStroke, ThemeColors.primaryButtonStroke)
} else {
    createThemeColorStates(context, ThemeColors.promoButtonStroke)
}

fun createPromoButtonBackground(context: Context) = DrawableFactory.createButtonDrawable(context,
    GlobalBindingContext.current.theme.button.promo, strokeColor = getPromoStrokeColor(context), backgroundColor = getPromoFillColor(context))

fun getPromoFillColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.promoButtonFill, ThemeColors.primaryButtonFill)
} else {
    createThemeColorStates(context, ThemeColors.promoButtonFill)
}

fun getPromoTextColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.promoButtonText, ThemeColors.primaryButtonText)
} else {
    createThemeColorStates(context, ThemeColors.promoButtonText)
}

/**
 * In dark theme this resolves to the same color pair as getPrimaryStrokeColor, so primary and
 * secondary strokes differ only in light theme.
 */
fun getSecondaryStrokeColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.secondaryButtonStroke, ThemeColors.primaryButtonStroke)
} else {
    createThemeColorStates(context, ThemeColors.secondaryButtonStroke)
}

fun createSecondaryButtonBackground(context: Context) = DrawableFactory.createButtonDrawable(context,
    GlobalBindingContext.current.theme.button.secondary, strokeColor = getSecondaryStrokeColor(context), backgroundColor = getSecondaryFillColor(context))

fun getSecondaryFillColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.secondaryButtonFill, ThemeColors.primaryButtonFill)
} else {
    createThemeColorStates(context, ThemeColors.secondaryButtonFill)
}

fun getSecondaryTextColor(context: Context) = if (isDarkTheme(context)) {
    createThemeStateColors(context, ThemeColors.secondaryButtonText, ThemeColors.primaryButtonText)
} else {
    createThemeColorStates(context, ThemeColors.secondaryButtonText)
}

/**
 * Function to create state colors for use with button drawables.
 */
fun createThemeStateColors(
    context: Context,
    @ColorRes defaultColorRes: Int,
    @ColorRes interactedColorRes: Int
) = createColorStateList(
    context.getThemeColor(defaultColorRes),
    context.getThemeColor(interactedColorRes),
    context.getColorWithOpacity(defaultColorRes, 0.3f),
    context.getColorWithOpacity(interactedColorRes, 0.3f)
)

/**
 * Builds a white shape and tints it with a state list in focusStateSets order, so the visible
 * color is the state color for the view's current state. The "LINE" style gives a bottom strip 4
 * dp tall that honours padding; every other style fills the whole bounds with square corners and
 * ignores padding.
 */
fun createFocusStateDrawable(
        context: Context,
        focusStyle: String,
        defaultColor: Int,
        focusedColor: Int,
        pressedColor: Int,
        selectedColor: Int,
        padding: Rect
): Drawable {

    val colorStateList = ColorStateList(
            focusStateSets,
            createStateColors(
                    defaultColor,
                    focusedColor,
                    pressedColor,
                    selectedColor
            )
    )

    val insetPx = context.dpToPxInt(4)

    val drawable = when (focusStyle) {
        "LINE" -> createInsetRoundedDrawable(Color.WHITE, insetPx, padding = padding)
        else -> PaintDrawable(Color.WHITE).apply {
            setCornerRadius(0f)
        }
    }


    return drawable.also {
        // The tint is applied after the shape is chosen, so both branches get the same per-state
        // colors.
        DrawableCompat.setTintList(it, colorStateList)
    }
}

/**
 * The empty state set matches any state, so it must stay last; focused views get focusedColor and
 * all others defaultColor.
 */
fun createFocusColorStateList(defaultColor: Int, focusedColor: Int): ColorStateList {
    return ColorStateList(
            arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf()
            ),
            intArrayOf(
                    focusedColor,
                    defaultColor
            )
    )
}

/**
 * Resolves the theme color against the context of the holder's item view.
 */
fun RecyclerView.ViewHolder.resolveColor(@ColorRes colorRes: Int): Int =
        itemView.context.getThemeColor(colorRes)

fun RecyclerView.ViewHolder.resolveColorWithOpacity(
    @ColorRes colorRes: Int,
    opacity: Float
): Int = itemView.context.getColorWithOpacity(colorRes, opacity)

fun createSolidBackground(context: Context): ColorDrawable {
    return ColorDrawable(context.getThemeColor(ThemeColors.solidBackground))
}

/**
 * Stacks two layers: first the focus drawable, shown only when focused or pressed because its
 * default and selected colors are 0, then an inset bottom strip that also shows for checked and
 * selected views. LayerDrawable draws in array order, so the strip paints over the focus shape.
 */
fun createFocusLayerDrawable(context: Context, focusStyle: String, padding: Rect = Rect()): Drawable {
    val focusLineColor = context.getThemeColor(ThemeColors.focusHighlight)
    // Replaces the alpha with 32 of 255, about 12.5%: 0xFF3366CC becomes 0x203366CC.
    val filledColor = ColorUtils.setAlphaComponent(focusLineColor, 32)
    // Checked or selected views show the selected color at 30% opacity in dark theme and the full
    // focus highlight color in light theme.
    val focusedBackgroundColor = if (isDarkTheme(context)) {
        context.getColorWithOpacity(ThemeColors.selected, 0.3f)
    } else {
        context.getThemeColor(ThemeColors.focusHighlight)
    }
    val insetPx = context.dpToPxInt(4)
    val focusColorList = ColorStateList(
            focusStateSets,
            createStateColors(
                    Color.TRANSPARENT,
                    focusLineColor,
                    filledColor,
                    focusedBackgroundColor
            )
    )
    val stateDrawable = createInsetRoundedDrawable(Color.WHITE, insetPx, padding = padding)
            .apply {
                DrawableCompat.setTintList(this, focusColorList)
            }
    val focusDrawable = createFocusStateDrawable(context, focusStyle, 0, focusLineColor, filledColor, 0, padding)
    return LayerDrawable(arrayOf(focusDrawable, stateDrawable))
}

/**
 * Both entries hold the same selected color, so the list returns it for every state.
 */
fun getSelectedColorStateList(context: Context): ColorStateList {
    return context.getThemeColor(ThemeColors.selected).let {
        createFocusColorStateList(
                defaultColor = it,
                focusedColor = it
        )
    }
}

fun createSolidRoundedBackground(context: Context): Drawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(ColorStateList.valueOf(context.getThemeColor(ThemeColors.roundedBackground)))
        cornerRadius = context.dpToPx(7.5f).toFloat()
    }
}
