/*
 * View helpers for layout timing, hierarchy search, focus, visibility, padding, text fade-in and
 * image placeholders. The search helpers recurse: upward through parent for ancestors, and
 * depth-first in child order for descendants. getPlaceholderDrawable decodes a blurhash at a size
 * matched to the view's aspect ratio. Without a hash it uses the theme's secondary page background
 * color, read from the global binding context.
 */
package app.util

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.annotation.ColorRes
import blurhash.BlurHashDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import tv.accedo.one.core.databinding.GlobalBindingContext

/**
 * Allows calling the given [callback] function once the view is laid out.
 */
internal fun <T: View> T.doOnLayout(callback: (T) -> Unit) {
    // The listener removes itself on the first layout with a non-zero size, so the callback runs
    // once. Until then it stays registered across layout passes.
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Wait until the view has a non-zero measured width or height
            if (this@doOnLayout.measuredWidth > 0 || this@doOnLayout.measuredHeight > 0) {
                this@doOnLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                callback(this@doOnLayout)
            }
        }
    }

    viewTreeObserver.addOnGlobalLayoutListener(listener)
}

internal fun <T: View> View.findAncestorOfType(clazz: Class<T>): T? {
    // This compares exact classes, so unlike findDescendantOfType a subclass of clazz does not
    // match. The view itself is checked first.
    if (this::class.java == clazz) {
        return this as T
    }
    // The walk continues while the parent is a ViewGroup. A parent that is not a ViewGroup ends
    // the search with null.
    return parent?.let {
        if (it is ViewGroup) {
            return it.findAncestorOfType(clazz)
        }
        null
    }
}

/**
 * Pre-order and depth-first: the view itself, then each child's subtree in index order. The first
 * match wins.
 */
internal fun View.findViewWhere(predicate: (View) -> Boolean): View? {
    if (predicate(this)) {
        return this
    }
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            val view = getChildAt(i).findViewWhere(predicate)
            if (view != null) {
                return view
            }
        }
    }
    return null
}

internal fun <T: View> View.findDescendantOfType(clazz: Class<T>): T? {
    // isInstance also accepts subclasses of clazz.
    if (clazz.isInstance(this)) {
        return this as T
    }
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            val view = getChildAt(i).findDescendantOfType(clazz)
            if (view != null) {
                return view
            }
        }
    }
    return null
}

/**
 * Builds a placeholder from [blurHash], or a plain background color when there is none.
 */
internal suspend fun getPlaceholderDrawable(
    view: View,
    blurHash: String?
): Drawable =
    withContext(Dispatchers.Default) {
        blurHash?.let {
            if (it.isNotBlank()) {
                // Example: a 200 by 100 view gives round(100/200*10) = 5, so the decoder gets
                // width 10 and height 5. A square or unmeasured view gets 10 by 10, and
                // coerceAtLeast keeps very thin views at 1 or more.
                val minDimension = if (view.measuredHeight > 0 && view.measuredWidth > 0) {
                    val max = view.measuredHeight.coerceAtLeast(view.measuredWidth)
                    val min = view.measuredHeight.coerceAtMost(view.measuredWidth)
                    ((min.toFloat() / max.toFloat()) * 10).roundToInt().coerceAtLeast(1)
                } else {
                    10
                }

                // The longer side gets 10 components, the shorter side a proportional number.
                var width = minDimension
                var height = minDimension

                if (view.measuredWidth > view.measuredHeight) {
                    width = 10
                } else if (view.measuredHeight > view.measuredWidth) {
                    height = 10
                }

                BitmapDrawable(
                    view.resources,
                    BlurHashDecoder.decode(it, width, height)
                )
            } else {
                // A blank hash also gets the theme color. If that lookup fails, the color is 0,
                // which is transparent.
                ColorDrawable(GlobalBindingContext.current.getColorFromKeyPath("theme.color.pageSecondaryBackground"))
            }
        } ?: ColorDrawable(GlobalBindingContext.current.getColorFromKeyPath("theme.color.pageSecondaryBackground"))
    }

/**
 * Clears focus in the whole hierarchy while descendants are blocked from taking it.
 */
fun View.clearRootFocus() = (rootView as ViewGroup).let {
    // The saved mode is restored after clearing, so later focus requests behave as before. A root
    // view that is not a ViewGroup makes the cast throw.
    val descendantFocusability = it.descendantFocusability

    it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    it.clearFocus()
    it.descendantFocusability = descendantFocusability
}

/**
 * The resource ID goes through getViewThemeColor, since it is not itself a color value.
 */
internal fun View.setBackgroundColorRes(@ColorRes colorRes: Int) =
    setBackgroundColor(this.getViewThemeColor(colorRes))

fun View.setVisibleOrHidden(isVisible: Boolean, hiddenVisibility: Int = View.GONE) {
    // Passing View.INVISIBLE keeps the hidden view's layout space, while the default GONE drops
    // it.
    visibility = if (isVisible) View.VISIBLE else hiddenVisibility
}

fun View.setTopPadding(@androidx.annotation.Px padding: Int): View {
    setPadding(paddingLeft, padding, paddingRight, paddingBottom)
    return this
}

fun TextView.setTextWithFadeIn(string: String, fadeDuration: Long = 250) {
    // Alpha is reset before the text changes, so the new text never shows at full opacity before
    // the fade.
    alpha = 0.0f
    text = string
    animate().setDuration(fadeDuration).alpha(1.0f)
}
