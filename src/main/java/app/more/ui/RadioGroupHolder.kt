/*
 * Renders a MoreItem's options as a radio group bound to one SettingsStore key. bind first resizes
 * the group to one RadioButton per option, then labels each button. It checks the button whose
 * value equals the stored value, falling back to the item's default, and installs a listener that
 * writes the chosen option's value back. Each button's id is its option index, and the listener
 * uses that index to look the option up again. getOptions is open so subclasses can supply a
 * different option list.
 */
package app.more.ui

import tv.accedo.one.app.R
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import app.more.MoreItemViewHolder
import app.ui.binding.RadioButtonBinding
import app.ui.binding.RadioGroupBinding
import app.user2.SettingsStore
import app.util.getColorWithOpacity
import app.util.layoutInflater
import app.util.getThemeColor
import app.util.isLargeScreen
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.MoreItem
import ui.style.ButtonDrawables
import ui.style.clipToRoundedOutline
import ui.style.setRippleColor

open class RadioGroupHolder(
    parent: ViewGroup,
    val preferencesDataStore: SettingsStore,
    val binding: RadioGroupBinding = RadioGroupBinding.inflate(parent.context.layoutInflater, parent, false)
) : MoreItemViewHolder(parent, binding.root)
{
    override fun bind(item: MoreItem, bindingContext: BindingContext)
    {
        syncRadioButtons(item)
        // hintText is nullable, meaning the view exists only in some layout variants; when it is
        // present it is hidden for a blank title.
        binding.hintText?.run {
            isVisible = !item.title.isNullOrBlank()
            text = bindingContext.tr(item.title)
        }
        with(binding.optionGroup) {
            // The listener is detached while ids and checked states are restored, so rebinding
            // does not write the stored choice back or fire with a stale item.
            setOnCheckedChangeListener(null)
            // Indexing by position relies on syncRadioButtons having made the child count equal to
            // the option count.
            children.filterIsInstance<RadioButton>().forEachIndexed { index, button ->
                val option = getOptions(item)[index]
                with (button) {
                    // For example, the third button gets id 2, so checkedId 2 maps back to
                    // getOptions(item)[2].
                    id = index
                    text = bindingContext.tr(option.title)
                    // If no option value matches the stored value, no button is checked.
                    isChecked = (option.value == preferencesDataStore.getAnyValue(item.key, item.default))
                }
            }
            setOnCheckedChangeListener(fun(group: RadioGroup, checkedId: Int) {
                onOptionChecked(item, group, checkedId)
            })
        }
    }

    private fun onOptionChecked(item: MoreItem, group: RadioGroup, checkedId: Int)
    {
        val value = getOptions(item)[checkedId]
        preferencesDataStore.setValue(item.key, value.value)
    }

    open fun getOptions(item: MoreItem): List<MoreItem.Option> = item.options

    protected fun createRadioButton(): RadioButtonBinding
    {
        val inflater = LayoutInflater.from(itemView.context)
        return RadioButtonBinding.inflate(inflater, binding.optionGroup, false).apply {
            with(primaryRadio) {
                // The InsetDrawable adds 16 pixels, not dp, to the right of the indicator,
                // separating it from the label.
                buttonDrawable = InsetDrawable(ButtonDrawables.createIconStateDrawable(itemView.context, "radio_button"), 0, 0, 16, 0)
                background = context.createBackground(true)
                buttonTintList = context.getForegroundColorStateList(true)
                setTextColor(context.getForegroundColor(true))
                setRippleColor(R.color.color_list_background)
                clipToRoundedOutline(context.resources.getDimensionPixelSize(R.dimen.settings_item_corner))
            }
        }
    }

    /**
     * Surplus buttons are removed from the front and missing ones are appended; a negative repeat
     * count runs zero times. For example, 5 children and 3 options removes 2, while 1 child and 3
     * options adds 2.
     */
    private fun syncRadioButtons(item: MoreItem)
    {
        // remove
        repeat(binding.optionGroup.childCount - getOptions(item).size) { binding.optionGroup.removeViewAt(0) }
        // add
        repeat(getOptions(item).size - binding.optionGroup.childCount) { binding.optionGroup.addView(createRadioButton().primaryRadio) }
    }

    /**
     * The first matching state wins: focused gives primary (or the list background colour when not
     * clickable), then checked gives on_color_foreground, then any other state gives the secondary
     * colour. The secondary colour is dimmed by alpha only on large screens when checkable. A
     * focused, checked button therefore gets primary.
     */
    private fun Context.getForegroundColorStateList(isClickable: Boolean, alpha: Float = 0.8f): ColorStateList
    {
        val primaryColor = getThemeColor(if (isClickable) R.color.primary else R.color.color_list_background)
        val secondaryColor = if (parent.context.isLargeScreen && checkable)
            getColorWithOpacity(R.color.on_color_foreground, alpha)
        else
            getThemeColor(R.color.on_color_foreground)

        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )

        val colors = intArrayOf(
            primaryColor,
            getThemeColor(R.color.on_color_foreground),
            secondaryColor
        )

        return ColorStateList(states, colors)
    }
}
