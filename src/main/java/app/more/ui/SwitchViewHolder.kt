/*
 * A settings row with a toggle bound to a boolean in SettingsStore, stored under the item's key.
 * Track and thumb colors are set once when the holder is built. bind reads the stored value,
 * reattaches the listener, and makes the whole row toggle the switch. Every change, whether from
 * the switch or the row, is written straight back to the store.
 */
package app.more.ui

import tv.accedo.one.app.R
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import app.user2.SettingsStore
import app.ui.binding.SwitchRowBinding
import app.util.getLayoutInflater
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.MoreItem
import ui.style.resolveColor
import ui.style.resolveColorWithOpacity

class SwitchViewHolder(parent: ViewGroup, val preferencesStore: SettingsStore, override val binding: SwitchRowBinding = getLayoutInflater(parent.context).run { SwitchRowBinding.inflate(this, parent, false) }) : ActionItemHolder(parent, binding) {
    init {
        val containerBg = resolveColor(R.color.button_selected_color)
        val bgFocused = resolveColorWithOpacity(R.color.bg, 0.30f)
        val textColor = resolveColorWithOpacity(R.color.white, 0.5f)
        val secondaryContainer = resolveColorWithOpacity(R.color.white, 0.3f)
        val onSurfaceVariant = resolveColor(R.color.primary_color)

        binding.switchToggle.run {
            visibility = View.VISIBLE
            thumbTintList = ColorStateList.valueOf(onSurfaceVariant)

            // Each state set pairs with the color at the same index: checked unfocused, unchecked
            // unfocused, checked focused, and unchecked focused. For example, an unchecked,
            // focused switch gets secondaryContainer.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_checked, -android.R.attr.state_focused),
                intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused),
                intArrayOf(-android.R.attr.state_checked, android.R.attr.state_focused)
            )
            val colors = intArrayOf(
                containerBg,
                bgFocused,
                textColor,
                secondaryContainer,
            )
            trackTintList = ColorStateList(states, colors)
        }
    }

    override fun bind(item: MoreItem, bindingContext: BindingContext) {
        super.bind(item, bindingContext)
        binding.switchToggle.run {
            // The listener is cleared first so that restoring isChecked on a reused holder does
            // not write the value back or fire a previous item's listener.
            setOnCheckedChangeListener(null)
            // A missing or non-Boolean default is treated as false.
            isChecked = preferencesStore.getBoolean(item.key, item.default as? Boolean ?: false)
            setOnCheckedChangeListener { buttonView, isChecked ->
                onSwitchChanged(item, buttonView, isChecked)
            }
        }
        binding.frameLayout.visibility = View.VISIBLE
        binding.endIcon.visibility = View.GONE

        // Tapping anywhere on the row toggles the switch, which then saves the new value through
        // its checked-change listener.
        itemView.setOnClickListener(::onRowClick)
    }

    private fun onRowClick(view: View) {
        binding.switchToggle.toggle()
    }

    private fun onSwitchChanged(item: MoreItem, buttonView: CompoundButton, isChecked: Boolean) {
        preferencesStore.setBoolean(item.key, isChecked)
    }
}
