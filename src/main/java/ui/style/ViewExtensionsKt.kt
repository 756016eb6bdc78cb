/*
 * Extension helpers for Android views: ripple foregrounds, rounded backgrounds and outline
 * clipping, fade and slide animations, screen and drawing rectangles, keyboard show and hide, text
 * styles and scrollbar drawables. Each function works only on its receiver view and keeps no state
 * between calls. Several branch on the SDK level, using newer public APIs where they exist and
 * older overloads or reflection otherwise. The animation helpers set the start value directly and
 * cancel any running animation before starting a new one, so a repeated call restarts from that
 * start value.
 */
package ui.style

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.logging.Logger
import app.util.getViewColorWithOpacity
import app.util.ignore
import multiview.MultiViewContainer
import tv.accedo.one.dynamicui.components.page.OnePageView
import ui.theme.ThemeAttrs

internal fun View.setRippleColor(@ColorInt rippleColor: Int, opacity: Float = 0.4f) {
    // View.setForeground exists only from API 23, so on older devices this call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // mutate() keeps the recoloring from reaching other drawables that share the theme
        // resource's state. If the drawable is missing or is not a RippleDrawable, the foreground
        // is set to null.
        foreground = (ContextCompat.getDrawable(context, ThemeAttrs.rippleColor)?.mutate() as? RippleDrawable)
            ?.apply {
                // The ripple uses the given color with the opacity applied, which is 0.4 by
                // default.
                setColor(ColorStateList.valueOf(getViewColorWithOpacity(rippleColor, opacity)))
            }
    }
}

fun View.fadeIn(
    startDelay: Long = 0L,
    duration: Long = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
) {
    visibility = View.VISIBLE
    // Alpha is reset to 0 first, so a view that is already visible still fades in again from
    // invisible.
    alpha = 0f
    animate().apply {
        // Stops any animation already running on this view's animator, so it can't compete with
        // the new fade.
        cancel()
        setStartDelay(startDelay)
        setDuration(duration)
        alpha(1f)
    }
}

/**
 * Static form of the extension below for Java callers. It is renamed because both would otherwise
 * compile to the same JVM signature.
 */
@JvmName("setViewCornerRadius")
fun setCornerRadius(view: View, radius: Int) = view.setCornerRadius(radius)

fun View.setCornerRadius(radius: Int) {
    // A radius of zero or less leaves the view unchanged.
    if (radius > 0) {
        class RoundedBackgroundFactory : (Int) -> GradientDrawable {
            override fun invoke(color: Int) = GradientDrawable().apply {
                cornerRadius = radius.toFloat()
                this.color = ColorStateList.valueOf(color)
            }
        }
        val createBackground = RoundedBackgroundFactory()
        val bg = background

        /**
         * The color of the existing background if it is a solid color, otherwise transparent.
         */
        @ColorInt val existingBackgroundFillColor: Int =
            (bg as? ColorDrawable)?.color ?: 0
        // An existing GradientDrawable is rounded in place and keeps its fill. Any other
        // background is replaced by a rounded drawable filled with the old solid color, or with 0
        // (transparent) when the old background was not a ColorDrawable. For example, an image
        // background is replaced by a transparent rounded shape.
        when {
            bg is GradientDrawable -> {
                bg.apply { cornerRadius = radius.toFloat() }
            }
            else -> setBackground(createBackground(existingBackgroundFillColor))
        }

        // With the default background outline provider, clipping follows the rounded background
        // set above.
        clipToOutline = true
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
}

internal fun View.clipToRoundedOutline(@Px radiusPx: Int) {
    if (radiusPx > 0) {
        // Unlike setCornerRadius, this leaves the background alone and supplies its own outline.
        // The outline is rebuilt from the view's current width and height each time it is queried.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
            }
        }
        clipToOutline = true
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
}

/**
 * Returns the lifecycleScope of the nearest lifecycle owner in the view tree, or null when none is
 * found.
 */
fun View.findLifecycleOwner() = findViewTreeLifecycleOwner()?.lifecycleScope

fun View.copyDrawingRect(): Rect {
    return Rect().also { getDrawingRect(it) }
}

/**
 * The Boolean from getGlobalVisibleRect is discarded, so the result alone doesn't show whether any
 * part of the view is visible.
 */
fun View.copyGlobalVisibleRect(): Rect {
    return Rect().also { getGlobalVisibleRect(it) }
}

fun View.screenRect(): Rect {
    // Get the view's position on the screen
    val locations = IntArray(2)
    getLocationOnScreen(locations)
    // For example, a 100x50 view at screen position (20, 30) gives Rect(20, 30, 120, 80).
    return Rect(locations[0], locations[1], width + locations[0], locations[1] + height)
}

/**
 * If this [ViewGroup] is inside a [MultiViewContainer], then this returns the [ViewGroup] containing
 * (that is directly beneath) that [MultiViewContainer]. Calling on already top-level group is safe,
 * i.e. `topGroup.findTopGroup() == topGroup`.
 */
fun ViewGroup.findTopGroup(): ViewGroup? = when (parent) {
    is MultiViewContainer -> this
    is OnePageView -> this
    is ViewGroup -> (parent as ViewGroup).findTopGroup()
    else -> null
}

/**
 * Same behaviour as [findTopGroup] but stops only at the [OnePageView].
 */
fun ViewGroup.findGroupBelowPage(): ViewGroup? = when (parent) {
    is OnePageView -> this
    is ViewGroup -> (parent as ViewGroup).findGroupBelowPage()
    else -> null
}

/**
 * Both keyboard helpers return null when the InputMethodManager service can't be obtained.
 * Otherwise they return the Boolean the manager reports.
 */
fun View.hideKeyboard() = ContextCompat.getSystemService(context, InputMethodManager::class.java)
        ?.hideSoftInputFromWindow(windowToken, 0)

fun View.showKeyboard() = ContextCompat.getSystemService(context, InputMethodManager::class.java)
        ?.showSoftInput(this, 0)

/**
 * Apply a regular dynamic text style.
 */
internal fun TextView.applyTextStyle(@StyleRes textClassStyleId: Int) {
    // setTextAppearance(Int) exists from API 23; older versions need the overload that takes a
    // Context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(textClassStyleId)
    } else {
        @Suppress("DEPRECATION")
        setTextAppearance(context, textClassStyleId)
    }
    // The style's lineSpacingMultiplier is read separately and applied below. A style without that
    // attribute yields 1.
    val lineSpacingMultiplier = IntArray(1).run {
        this[0] = android.R.attr.lineSpacingMultiplier
        context.obtainStyledAttributes(textClassStyleId, this).run {
            // The TypedArray is recycled once the value has been read.
            getFloat(0, 1f).also {
                recycle()
            }
        }
    }
    // Keeps the view's current extra spacing and replaces only the multiplier.
    setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
}

@SuppressLint("DiscouragedPrivateApi")
internal fun View.setScrollbarDrawables(track: Drawable, thumb: Drawable) {
    // Public setters for the vertical scrollbar drawables exist from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        verticalScrollbarTrackDrawable = track
        verticalScrollbarThumbDrawable = thumb
    } else {
        // Older platforms have no public setters, so the scrollbar drawable is reached by reflection.
        try {
            val scrollCachedMField = View::class.java.getDeclaredField("mScrollCache")
            scrollCachedMField.isAccessible = true
            val mScrollCache = scrollCachedMField[this]

            val scrollBarField = mScrollCache.javaClass.getDeclaredField("scrollBar")
            scrollBarField.isAccessible = true
            val mScrollBar = scrollBarField[mScrollCache]

            var setVerticalTrackDrawableMethod =
                mScrollBar.javaClass.getDeclaredMethod("setVerticalTrackDrawable", Drawable::class.java)
            setVerticalTrackDrawableMethod.isAccessible = true
            setVerticalTrackDrawableMethod.invoke(mScrollBar, track)

            var setVerticalThumbDrawableMethod =
                mScrollBar.javaClass.getDeclaredMethod("setVerticalThumbDrawable", Drawable::class.java)
            setVerticalThumbDrawableMethod.isAccessible = true
            setVerticalThumbDrawableMethod.invoke(mScrollBar, thumb)
        } catch (e: Exception) {
            // Reached when any step of the reflective chain fails, for example a missing field or
            // method, or a null scroll cache. The default scrollbar then stays in place.
            Logger.error(e, "Failed to get access to internal scrollbar track and thumb setter methods. Custom scrollbar will not be visible.")
        }.ignore()
    }
}

internal fun View.animateTranslationY(
    from: Float,
    to: Float,
    duration: Long = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong(),
    interpolator: Interpolator = DecelerateInterpolator()
) {
    // The start value is applied at once. cancel() then stops any running animation so it can't
    // keep moving the view while the new slide runs.
    translationY = from
    animate()
        .apply {
            cancel()
            setInterpolator(interpolator)
            setDuration(duration)
        }
        .translationY(to)
}
