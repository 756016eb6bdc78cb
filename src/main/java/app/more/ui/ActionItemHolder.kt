/*
 * Binds one MoreItem into a switch-row layout with a title, a subtitle, an optional start icon, a
 * trailing icon or progress spinner, and a click handler. bind first works out whether the row is
 * clickable and whether the adapter marks it as waiting. It then tints every child with two
 * foreground colours derived from that clickability. Taps go to the shared item click listener
 * only while the row is not waiting, and only when the holder is attached to an adapter.
 */
package app.more.ui

import tv.accedo.one.app.R
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.more.MoreItemViewHolder
import app.ui.binding.SwitchRowBinding
import app.util.layoutInflater
import app.util.isLargeScreen
import app.util.normalizeName
import app.util.setTintedDrawableByName
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OneActionAuthenticate
import tv.accedo.one.core.model.OneActionNavigateExternalLink
import tv.accedo.one.core.model.OneActionShare
import tv.accedo.one.core.model.config.MoreItem
import ui.style.clipToRoundedOutline
import ui.style.setRippleColor

open class ActionItemHolder(
    parent: ViewGroup,
    open val binding: SwitchRowBinding = SwitchRowBinding.inflate(parent.context.layoutInflater, parent, false)
) : MoreItemViewHolder(parent, binding.root)
{
    /**
     * Ripple and rounded clipping are applied once per holder, not per bind, so recycled rows keep
     * them.
     */
    init
    {
        with(itemView) {
            setRippleColor(R.color.color_list_background)
            clipToRoundedOutline(context.resources.getDimensionPixelSize(R.dimen.settings_item_corner))
        }
    }

    /**
     * A waiting row ignores taps; otherwise the adapter and item go to itemClickListener, and
     * nothing happens when adapterOrNull is null.
     */
    private fun onRowClick(selected: Boolean, item: MoreItem, view: View)
    {
        if (!selected)
            adapterOrNull?.let { itemClickListener?.invoke(it, item) }
    }

    override fun bind(item: MoreItem, bindingContext: BindingContext)
    {
        // With no adapter the row counts as not waiting, so the spinner stays hidden.
        val selected = adapterOrNull?.isWaiting(item) ?: false
        // For example, an info row with another type, no action and no child items gets the
        // non-clickable colours and background.
        val clickable = item.type == "selectionList" || item.type == "checkBox"
            || item.action != null || item.items.isNotEmpty()
        // Title and icons use alpha 0.8, while the subtitle uses the dimmer 0.7.
        val primaryColor = parent.context.getForegroundColor(clickable, 0.8f)
        val secondaryColor = parent.context.getForegroundColor(clickable, 0.7f)

        with(binding.titleText) {

            // For authenticate actions the configured title is ignored: LOGGED_IN shows the
            // button.logout key and every other auth state shows button.login. Other titles are
            // evaluated first, then translated.
            text = bindingContext.tr(
                if (item.action is OneActionAuthenticate) {
                    when(authState) {
                        AuthState.LOGGED_IN -> "button.logout"
                        else -> "button.login"
                    }
                }
                else {
                    bindingContext.evaluate(item.title)
                }
            )
            setTextColor(primaryColor)
            // A blank result hides the title instead of leaving an empty gap.
            isVisible = !text.isNullOrBlank()
        }

        with(binding.subtitleText) {
            setTextColor(secondaryColor)
            // The subtitle is translated first and then evaluated, the reverse of the title; a
            // null text becomes empty and is hidden.
            text = bindingContext.evaluate(bindingContext.tr(item.text.orEmpty()))
            isVisible = !text.isNullOrBlank()
        }

        with(binding.startIcon) {
            // With no icon the view is hidden, so a recycled row does not show the previous item's
            // icon.
            item.icon?.normalizeName()?.let {
                setTintedDrawableByName(it, primaryColor)
                isVisible = true
            } ?: run {
                isVisible = false
            }
        }

        with(binding.endIcon) {
            val isNavigable = item.action is OneActionNavigateExternalLink
            val isShareable = item.action is OneActionShare
            // Branch order matters: external-link and share rows get their icons even on large
            // screens. Otherwise large screens, and rows with neither an action nor children, get
            // no trailing icon. Everything else gets arrow_right, for example a phone row that has
            // only child items.
            when {
                isNavigable -> {
                    setTintedDrawableByName("link".normalizeName(), primaryColor)
                    isVisible = true
                }
                isShareable -> {
                    setTintedDrawableByName("android_share_system", primaryColor)
                    isVisible = true
                }
                context.isLargeScreen || ((item.action == null) && item.items.isEmpty()) -> isVisible = false
                else -> {
                    setTintedDrawableByName("arrow_right".normalizeName(), primaryColor)
                    isVisible = true
                }
            }
        }

        with(binding.progressBar) {
            indeterminateTintList = primaryColor
            isVisible = selected
        }

        // show only if shown in regard to end_icon and progress bar. (action/sub items)
        with(binding.frameLayout) {
            // The frame wraps both trailing views, so it collapses when neither is shown.
            isVisible = binding.endIcon.isVisible || binding.progressBar.isVisible
        }

        with(itemView) {
            // The listener captures selected at bind time, so a change in waiting state only takes
            // effect after a rebind.
            setOnClickListener { onRowClick(selected, item, it) }
            // Background and clickability are reset on every bind because one holder may be
            // recycled between clickable and non-clickable items.
            background = this@ActionItemHolder.parent.context.createBackground(clickable)
            isClickable = clickable
        }
    }
}
