/*
 * Lets callers reach the top-level helpers of ui.style through the ButtonDrawables and
 * ButtonStyler objects or through Context extensions. Each function forwards in a single call and
 * keeps no state.
 */
package ui.style

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.config.Style

/** The drawables of ButtonDrawables.kt for callers that name them through the object. */
object ButtonDrawables {
    /**
     * The package qualifier is needed because an unqualified call would resolve to this member and
     * call itself.
     */
    fun createFocusTextColor(context: Context, focusStyle: String): ColorStateList = ui.style.createFocusTextColor(context, focusStyle)

    /**
     * Forwards to createFocusDrawable, whose name differs from this member's, so no qualifier is
     * needed.
     */
    fun createFocusDrawableWithDefaults(context: Context, focusStyle: String): Drawable = createFocusDrawable(context, focusStyle)

    fun createIconStateDrawable(context: Context, iconName: String): StateListDrawable = ui.style.createIconStateDrawable(context, iconName)

    fun createMenuBackground(context: Context, menuStyle: Style): Drawable = ui.style.createMenuBackground(context, menuStyle)

    fun createTranslucentBackground(context: Context): Drawable = ui.style.createTranslucentBackground(context)

    fun createSolidRoundedBackground(context: Context): Drawable = ui.style.createSolidRoundedBackground(context)

    /**
     * The explicit holder receiver selects the ViewHolder extension rather than this two-argument
     * member.
     */
    fun resolveColor(holder: RecyclerView.ViewHolder, @ColorRes colorRes: Int): Int = holder.resolveColor(colorRes)

    fun resolveColorWithOpacity(holder: RecyclerView.ViewHolder, @ColorRes colorRes: Int, opacity: Float): Int =
        holder.resolveColorWithOpacity(colorRes, opacity)
}

/** [applyDesign] for callers that name it through the object. */
object ButtonStyler {
    /**
     * The receiver form selects the AppCompatButton extension, not this member.
     */
    fun applyDesign(button: AppCompatButton, design: ButtonComponent.Design) = button.applyDesign(design)
}

fun Context.createFocusLayerDrawableWithDefaults(focusStyle: String): Drawable = createFocusLayerDrawable(this, focusStyle, Rect())

/**
 * The explicit context argument selects the one-parameter top-level function rather than this
 * extension, so the call doesn't recurse.
 */
fun Context.getSelectedColorStateList(): ColorStateList = getSelectedColorStateList(this)
