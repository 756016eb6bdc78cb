/*
 * Base holder for rows in the More menu. The adapter sets authState, checkable and
 * itemClickListener, then calls bind. Subclasses use the Context helpers here to build
 * state-dependent background and text colours. These helpers read checkable, so they must run
 * after the adapter has set it.
 */
package app.more

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.StateSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.accedo.one.app.R
import app.util.getColorWithOpacity
import app.util.getThemeColor
import app.util.isTablet
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.config.MoreItem

abstract class MoreItemViewHolder(
    val parent: ViewGroup,
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    var authState: AuthState = AuthState.LOGGED_OUT
    var checkable: Boolean = false
    var itemClickListener: ((MoreItemsAdapter, MoreItem) -> Unit)? = null

    abstract fun bind(
        item: MoreItem,
        bindingContext: BindingContext,
    )

    /**
     * Null when the holder is not bound, or is bound by an adapter that is not a MoreItemsAdapter.
     */
    val adapterOrNull get() = bindingAdapter as? MoreItemsAdapter

    /**
     * A white drawable is tinted through a state list, and the first matching state wins. A
     * checked row that is not focused gets the highlight. Any focused row gets the active colour,
     * including a checked one, because the first entry excludes focus. All other rows get the
     * enabled colour.
     */
    fun Context.createBackground(isClickable: Boolean): Drawable {
        val colorDisabled = this.getColorWithOpacity(R.color.backgroundActivatedColor, OPACITY_40)
        // Checkable rows (the root list) get a transparent resting background, so only the checked
        // and focused states show a colour.
        val colorEnabled = if (checkable) Color.TRANSPARENT else this.getThemeColor(R.color.colorSurface)
        // A row that cannot be clicked uses the 40% disabled colour even when focused.
        val colorActive = if (isClickable) this.getThemeColor(R.color.backgroundActivatedColor) else colorDisabled
        val colorHighlighted = this.getColorWithOpacity(R.color.colorOnPrimary, OPACITY_20)
        return ColorDrawable(Color.WHITE).apply {
            setTintList(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_checked, -android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_focused),
                        StateSet.NOTHING,
                    ),
                    intArrayOf(colorHighlighted, colorActive, colorEnabled),
                ),
            )
        }
    }

    /**
     * A focused row gets the active colour and any other state gets the enabled colour. A row that
     * cannot be clicked shows plain onPrimary even when focused.
     */
    fun Context.getForegroundColor(
        isClickable: Boolean,
        alpha: Float = 0.8F,
    ): ColorStateList {
        val colorEnabled =
            if (parent.context.isTablet && checkable) {
                this.getColorWithOpacity(
                    R.color.colorOnPrimary,
                    alpha,
                )
            }
            else {
                this.getThemeColor(R.color.colorOnPrimary)
            }
        val colorDisabled = this.getThemeColor(R.color.colorOnPrimary)
        val colorActive = if (isClickable) this.getThemeColor(R.color.foregroundActivatedColor) else colorDisabled
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), IntArray(0)),
            intArrayOf(colorActive, colorEnabled),
        )
    }

    /** Looks key up in the translations. */
    fun BindingContext.getText(key: String?): String = tr(key.orEmpty())

    /** Evaluates the bindings in text, leaving it as it is when nothing binds. */
    fun BindingContext.resolveText(text: String?): String = parseSettings(text.orEmpty())

    companion object {
        const val OPACITY_20 = 0.2F
        const val OPACITY_40 = 0.4F
    }
}
