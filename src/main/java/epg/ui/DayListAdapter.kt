/*
 * Lists schedule days as checkable text cells and tracks a single selected day. A click and any
 * outside selection both go through selectDay. It redraws only the old and new rows, found by
 * equality with indexOf, and then reports the new day with its position through onDaySelected.
 * DayStyle subclasses provide a background drawable and text colors keyed on the checked and
 * focused states. onCreateViewHolder applies channelRules.dayStyle and channelRules.dayWidth once
 * for each holder, while onBindViewHolder sets the label, the checked state and the click handler
 * for each position.
 */
package epg.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.ui.binding.CheckedTextBinding
import app.util.dpToPxInt
import app.util.getColorWithOpacity
import app.util.getLayoutInflater
import app.util.getThemeColor
import dynamicui.components.DrawableFactory
import tv.accedo.one.app.R
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.app.epg.EpgViewModel
import ui.style.createFocusLayerDrawable
import ui.style.getSelectedColorStateList

class DayListAdapter(
    private val channelRules: EpgRules.ChannelRules
) : RecyclerView.Adapter<DayListAdapter.DayViewHolder>() {
    /**
     * Replacing the list does not clear selectedDay. A day counts as selected when it equals
     * selectedDay, so an equal day in the new list shows as checked.
     */
    var days = emptyList<EpgViewModel.Day>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var selectedDay: EpgViewModel.Day? = null

    /**
     * The default is a no-op, so selectDay can call it without a null check.
     */
    var onDaySelected: (EpgViewModel.Day, Int) -> Unit = { _, _ -> }

    private fun onDayClick(day: EpgViewModel.Day) {
        this.selectDay(day)
    }

    private fun notifyDayChanged(day: EpgViewModel.Day) {
        // indexOf relies on Day equality and returns the first matching position.
        this.notifyItemChanged(this.days.indexOf(day))
    }

    fun selectDay(day: EpgViewModel.Day?) {
        // Selecting the current day again does nothing, so onDaySelected does not fire twice for
        // the same day.
        if (day == this.selectedDay) {
            return
        }
        val previouslySelectedDay = this.selectedDay
        this.selectedDay = day
        // Passing null clears the selection and redraws the previously checked row, but does not
        // call onDaySelected.
        if (previouslySelectedDay != null) {
            this.notifyDayChanged(previouslySelectedDay)
        }
        if (day != null) {
            this.notifyDayChanged(day)
            // The callback runs after both redraws have been requested, and it receives the index
            // in the current days list.
            this.onDaySelected(day, this.days.indexOf(day))
        }
    }

    override fun onBindViewHolder(
        holder: DayViewHolder,
        position: Int
    ) {
        val view = holder.binding.root
        (view as? AppCompatCheckedTextView)?.let {
            val day = this.days[position]
            it.text = day.label
            it.isChecked = day == this.selectedDay
            // On every bind, the checked cell takes focus, which moves focus onto the selected
            // day.
            if (it.isChecked) {
                it.requestFocus()
            }
            it.setOnClickListener { this.onDayClick(day) }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DayViewHolder =
        DayViewHolder(parent).apply {
            (binding.root as? AppCompatCheckedTextView)?.let {
                val style =
                    channelRules.dayStyle
                // background is a getter in both styles, so each holder gets a drawable of its
                // own. textColors is a single instance shared by all cells.
                it.background = style.background
                it.setTextColor(style.textColors)
            }
            this.binding.root.layoutParams.width = channelRules.dayWidth
        }

    override fun getItemCount() = this.days.size

    /**
     * A subclass supplies a background for the cells and a ColorStateList for the text, both keyed
     * on the checked and focused states.
     */
    abstract class DayStyle(
        protected val context: Context
    ) {
        abstract val background: Drawable
        abstract val textColors: ColorStateList
    }

    class DayStyleDefault(
        context: Context
    ) : DayStyle(context) {
        private val transparentDrawable = ColorDrawable(Color.TRANSPARENT)
        /**
         * Built once for each style instance and shared by every state list that stateDrawable
         * creates.
         */
        private val focusedDrawable =
            DrawableFactory.createStyledDrawable(
                context,
                0,
                context.dpToPxInt(10),
                backgroundColor = context.getThemeColor(R.color.accent_background)
            )
        private val checkedDrawable =
            DrawableFactory.createStyledDrawable(
                context,
                0,
                context.dpToPxInt(10),
                backgroundColor = context.getColorWithOpacity(R.color.page_secondary, .2f)
            )
        // A drawable of its own for each day, so each day's background shows that day's state.
        private val stateDrawable
            get() = StateListDrawable().apply {
                // A StateListDrawable uses the first entry whose states all match, so order
                // matters. A checked, unfocused day skips the first entry and gets
                // checkedDrawable. A focused, unchecked day falls to the third entry. NOTHING
                // comes last and catches every other state.
                addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused), focusedDrawable)
                addState(intArrayOf(android.R.attr.state_checked), checkedDrawable)
                addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
                addState(StateSet.NOTHING, transparentDrawable)
            }
        override val background: StateListDrawable get() = stateDrawable

        /**
         * page_secondary at 70% opacity, used only for cells that are neither checked nor focused.
         */
        @SuppressLint("PrivateResource")
        protected val dimmedTextColor: Int =
            context.getColorWithOpacity(R.color.page_secondary, .7f)

        @SuppressLint("PrivateResource")
        protected val checkedTextColor: Int =
            context.getThemeColor(R.color.accent_text)

        @SuppressLint("PrivateResource")
        protected val defaultTextColor: Int =
            context.getThemeColor(R.color.page_secondary)

        /**
         * The same first-match rule applies. Checked and focused gives checkedTextColor, checked
         * only gives defaultTextColor, focused only gives checkedTextColor, and anything else
         * gives dimmedTextColor.
         */
        override val textColors: ColorStateList =
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_focused),
                    StateSet.NOTHING
                ),
                intArrayOf(
                    checkedTextColor,
                    defaultTextColor,
                    checkedTextColor,
                    dimmedTextColor
                )
            )
    }

    class DayStyleLine(context: Context) : DayStyle(context) {
        /**
         * createFocusLayerDrawable runs on every access, so each cell receives a separate
         * drawable.
         */
        override val background: Drawable get() = createFocusLayerDrawable(context, "LINE")
        override val textColors: ColorStateList = getSelectedColorStateList(context)
    }

    class DayViewHolder(
        parent: ViewGroup,
        val binding: ViewBinding = CheckedTextBinding.inflate(parent.context.getLayoutInflater(), parent, false)
    ) : RecyclerView.ViewHolder(binding.root)
}
