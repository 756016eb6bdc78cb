/*
 * Shows one channel's schedule as a RecyclerView list, building OverviewViewHolder or
 * ChannelViewHolder cards depending on epgRules.type. updateChannel swaps in a channel and its
 * schedules and clears the selection. selectScheduleById and the holders' click and focus handlers
 * move selectedPosition, which bind turns into the Checkable state of each card. Holders receive
 * the listener values present when they are created, so onScheduleSelected and onScheduleFocused
 * must be set before the first holders are built. While attached, a ScheduleRefresher rebinds
 * on-air rows every second and reports changes of the on-air item through onSelectionChanged.
 */
package epg.schedule

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.ui.binding.CheckedCardBinding
import app.ui.binding.ProgressFooterBinding
import app.util.dpToPxInt
import app.util.getColorWithOpacity
import app.util.getDrawableSafe
import app.util.getLayoutInflater
import app.util.getScheduleDurationMs
import app.util.getThemeColor
import app.util.getViewThemeColor
import app.util.hasScheduleEnded
import app.util.isCompactScreen
import app.util.isOnAir
import app.util.isPlayableOutsideBroadcast
import dynamicui.components.DrawableFactory
import kotlin.math.min
import tv.accedo.one.app.R
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.ContentItem
import javax.inject.Provider

class ScheduleAdapter(
    private val epgRules: EpgRules,
    private val networkTimeProvider: Provider<Long>,
) : RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder>() {
    // Event listeners -----

    var onScheduleSelected: ((channelId: String, startsAt: Long, scheduleId: String) -> Unit)? = null

    var onScheduleFocused: ((channelId: String, scheduleId: String?) -> Unit)? = null

    /**
     * Fired by the refresher only when the id of the first on-air schedule differs from the one at
     * the previous tick; either id may be null when nothing is on air.
     */
    var onSelectionChanged: ((channel: String, previous: String?, current: String?) -> Unit)? = null

    // End Event listeners -----

    var selectedSchedule: ContentItem? = null
        private set

    /**
     * Index into schedules, not into the visible rows; null when nothing is selected or the
     * requested id was not found.
     */
    var selectedPosition: Int? = null
        private set

    var channel: ContentItem = ContentItem()
        private set

    var schedules: List<ContentItem> = listOf()
        private set

    init {
        // getItemId derives each row's id from its schedule id, so rows keep their identity across
        // the full rebinds done by notifyDataSetChanged.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ScheduleViewHolder {
        // The when covers both EpgType values, so every created holder is one of the two card
        // types; the listener values current at this moment are copied into the holder.
        return when (epgRules.type) {
            EpgRules.EpgType.OVERVIEW ->
                OverviewViewHolder(parent, channel, onScheduleSelected, onScheduleFocused)
            EpgRules.EpgType.CHANNEL ->
                ChannelViewHolder(parent, channel, onScheduleSelected, onScheduleFocused)
        }.apply {
            // applyStyle runs once per holder, while bind runs on every rebind, so only
            // position-independent styling belongs in applyStyle.
            applyStyle()
        }
    }

    override fun onBindViewHolder(
        holder: ScheduleViewHolder,
        position: Int,
    ) {
        holder.bind(position, schedules[position])
    }

    fun selectScheduleById(selectedScheduleId: String?) {
        // A null or blank id clears the selection without calling onScheduleSelected.
        if (selectedScheduleId.isNullOrBlank()) {
            selectedSchedule = null
            selectedPosition = null
        } else {
            // An id absent from schedules leaves both fields null, but the listener below is still
            // called with that id.
            selectedSchedule = schedules.firstOrNull { it.id == selectedScheduleId }
            selectedPosition = schedules.indexOfFirst { it.id == selectedScheduleId }.takeIf { it >= 0 }

            // With no matching schedule the current network time is used as the start, so the
            // listener receives the time now instead of a program start.
            val startsAt = selectedSchedule?.scheduleStartsAtEpoch ?: networkTimeProvider.get()

            // Notify the listener of the newly selected schedule
            onScheduleSelected?.invoke(channel.id, startsAt, selectedScheduleId)
        }

        // A full rebind lets every card recompute its checked state from selectedPosition.
        notifyDataSetChanged()
    }

    fun updateChannel(
        channel: ContentItem,
        schedule: List<ContentItem>,
    ) {
        this.channel = channel
        this.schedules = schedule
        // The selection is reset because selectedPosition indexes the old list.
        this.selectedSchedule = null
        this.selectedPosition = null

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Caps the visible rows; e.g. 30 schedules with maxScheduleItems 20 show only the first
        // 20, while the refresher still checks all 30.
        return min(schedules.size, epgRules.limits.maxScheduleItems)
    }

    /**
     * Uses the hash of the schedule id, falling back to the position when no schedule exists
     * there, e.g. position 3 yields 3.
     */
    override fun getItemId(position: Int): Long {
        return schedules
            .getOrNull(position)
            ?.id
            ?.hashCode()
            ?.toLong()
            ?: position.toLong()
    }

    /**
     * Created with the adapter itself, so the refresher reads these schedules and notifies rows of
     * this adapter.
     */
    private val ticker = ScheduleRefresher(this, networkTimeProvider)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // The listener is set before startTicking because startTicking runs its first tick at
        // once.
        ticker.onChangeListener = { previousItem, _, currentItem, _ ->
            if (currentItem?.id != previousItem?.id) {
                onSelectionChanged?.invoke(channel.id, previousItem?.id, currentItem?.id)
            }
        }

        ticker.startTicking()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Ticking stops before the listener is cleared, so no pending tick runs against the
        // detached adapter.
        ticker.stopTicking()
        ticker.onChangeListener = null

        super.onDetachedFromRecyclerView(recyclerView)
    }

    // ViewHolders -----

    inner class OverviewViewHolder(
        parent: ViewGroup,
        channel: ContentItem,
        onItemSelected: ((String, Long, String) -> Unit)? = null,
        onItemFocused: ((String, String) -> Unit)? = null,
        private val binding: ProgressFooterBinding =
            ProgressFooterBinding.inflate(
                parent.context.getLayoutInflater(),
                parent,
                false,
            ),
    ) : ScheduleViewHolder(parent, channel, onItemSelected, onItemFocused, binding) {
        override val rootView = binding.root
        override val startsAtView = binding.titleView
        override val titleView = binding.footerView
        override val subtitleView = binding.subtitleView
        override val progressBar = binding.progressBar

        /**
         * Overview cards react only to focus; the background has no checked state, so selection
         * does not change it.
         */
        override fun applyStyle() {
            super.applyStyle()

            rootView.background =
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), focusedBackground)
                    addState(StateSet.NOTHING, emptyBackground)
                }
        }
    }

    inner class ChannelViewHolder(
        parent: ViewGroup,
        channel: ContentItem,
        onItemSelected: ((String, Long, String) -> Unit)? = null,
        onItemFocused: ((String, String) -> Unit)? = null,
        private val binding: CheckedCardBinding =
            CheckedCardBinding.inflate(
                parent.context.getLayoutInflater(),
                parent,
                false,
            ),
    ) : ScheduleViewHolder(parent, channel, onItemSelected, onItemFocused, binding) {
        override val rootView = binding.root
        override val startsAtView = binding.txtPeriod
        override val titleView = binding.txtTitle
        override val subtitleView = binding.txtProgress
        override val progressBar = binding.progressBar

        val playableIcon = binding.ivActionIcon

        /**
         * Background for a checked card that is not focused: the secondary page color at 20%
         * opacity with a 4 dp stroke.
         */
        private val selectedBackground =
            DrawableFactory.createStyledDrawable(
                viewContext,
                0,
                stroke = viewContext.dpToPxInt(4),
                backgroundColor = viewContext.getColorWithOpacity(R.color.page_secondary, opacity = .2F),
            )

        private val checkedColor = viewContext.getThemeColor(R.color.page_secondary)

        /**
         * ColorStateList uses the first matching state set, so the checked-and-focused entry must
         * come before the single-state entries; a focused checked card thus gets highlightColor
         * rather than checkedColor.
         */
        private val textColors: ColorStateList =
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_focused),
                    StateSet.NOTHING,
                ),
                intArrayOf(
                    highlightColor,
                    checkedColor,
                    highlightColor,
                    defaultColor,
                ),
            )

        override fun bind(
            position: Int,
            schedule: ContentItem,
        ) {
            super.bind(position, schedule)

            // Programs that have ended are drawn at half opacity.
            rootView.alpha = if (schedule.hasScheduleEnded(networkTimeProvider.get())) 0.5F else 1F

            // Rebuilt on each bind; StateListDrawable also picks the first matching entry, so the
            // combined checked and focused state is listed first.
            rootView.background =
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_focused), focusedBackground)
                    addState(intArrayOf(android.R.attr.state_checked), selectedBackground)
                    addState(intArrayOf(android.R.attr.state_focused), focusedBackground)
                    addState(StateSet.NOTHING, emptyBackground)
                }

            // These replace the focus and dim colors set in super.bind, so on channel cards the
            // first-row distinction does not apply.
            startsAtView.setTextColor(textColors)
            titleView.setTextColor(textColors)
            subtitleView.setTextColor(textColors)

            // cardTitle carries the live tag styled in applyStyle and shows only while the program
            // is on air.
            binding.cardTitle.isVisible = schedule.isOnAir(networkTimeProvider.get())

            playableIcon.apply {
                // The play icon shows when the program is on air or can be played outside its
                // broadcast window, and it is tinted like the text.
                if (!schedule.isOnAir(networkTimeProvider.get()) && !schedule.isPlayableOutsideBroadcast(networkTimeProvider.get())) {
                    isVisible = false
                } else {
                    setImageDrawable(context.getDrawableSafe("play_1"))
                    imageTintList = textColors
                    isVisible = true
                }
            }
        }

        override fun applyStyle() {
            super.applyStyle()

            binding.cardTitle.applyStyle(textColors)
        }

        /**
         * Sets the given colors on the text, tints its compound drawables with the live tag color
         * and sets the translated live label.
         */
        private fun TextView.applyStyle(tintList: ColorStateList?) {
            setTextColor(tintList)
            TextViewCompat.setCompoundDrawableTintList(
                this,
                ColorStateList.valueOf(getViewThemeColor(R.color.tag_live)),
            )
            text = GlobalBindingContext.translate("player.live")
        }
    }

    /**
     * Declared inner so holders can read and move the adapter's selectedPosition and call
     * notifyItemChanged.
     */
    inner abstract class ScheduleViewHolder(
        parent: ViewGroup,
        private val channel: ContentItem,
        private val onItemSelected: ((String, Long, String) -> Unit)?,
        private val onItemFocused: ((String, String) -> Unit)?,
        binding: ViewBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        val viewContext: Context = parent.context

        val emptyBackground = ColorDrawable(Color.TRANSPARENT)

        val focusedBackground =
            DrawableFactory.createStyledDrawable(
                viewContext,
                0,
                stroke = viewContext.dpToPxInt(4),
                backgroundColor = viewContext.getThemeColor(R.color.accent_background),
            )

        /**
         * highlightColor and defaultColor are public so subclasses can build their own color lists
         * from them.
         */
        val defaultColor = parent.context.getThemeColor(R.color.page_foreground)
        val highlightColor = parent.context.getThemeColor(R.color.accent_text)
        /**
         * Foreground color at 70% opacity, used for the unfocused text of every row after the
         * first.
         */
        private val dimmedColor =
            parent.context.getColorWithOpacity(R.color.page_foreground, .7f)
        private val focusColors =
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), StateSet.NOTHING),
                intArrayOf(highlightColor, defaultColor),
            )

        private val dimColors =
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), StateSet.NOTHING),
                intArrayOf(highlightColor, dimmedColor),
            )

        abstract val rootView: ViewGroup

        abstract val startsAtView: AppCompatTextView

        abstract val titleView: AppCompatTextView

        abstract val subtitleView: AppCompatTextView

        abstract val progressBar: ProgressBar

        /**
         * Moves the selection here and checks the card immediately, since updateSelection rebinds
         * only the previous row. It then reports the adapter's current channel id with the
         * schedule start.
         */
        private fun handleClick(
            position: Int,
            group: ViewGroup,
            onItemSelected: (String, Long, String) -> Unit,
            schedule: ContentItem,
            view: View,
        ) {
            updateSelection(position)

            (group as? Checkable)?.isChecked = true

            onItemSelected(
                this@ScheduleAdapter.channel.id,
                schedule.scheduleStartsAtEpoch,
                schedule.id,
            )
        }

        private fun handleFocusChange(
            position: Int,
            group: ViewGroup,
            onItemFocused: (String, String) -> Unit,
            schedule: ContentItem,
            view: View,
            hasFocus: Boolean,
        ) {
            // Only gaining focus acts: the selection follows focus, and losing focus leaves the
            // card checked.
            if (hasFocus) {
                // Make sure we set the appropriate selected state
                // for the selected item.
                updateSelection(position)

                rootView.let { it as? Checkable }?.isChecked = true

                // Report the focused program id
                onItemFocused(this@ScheduleAdapter.channel.id, schedule.id)
            }
        }

        open fun bind(
            position: Int,
            schedule: ContentItem,
        ) {
            // Roots that are not Checkable skip the checked state.
            rootView.let {
                it as? Checkable
            }?.isChecked = (position == selectedPosition)

            // Listeners are set again on each bind so they capture this row's position and
            // schedule.
            onItemSelected?.let { handler ->
                rootView.setOnClickListener { view -> handleClick(position, rootView, handler, schedule, view) }
            }
            onItemFocused?.let { handler ->
                rootView.setOnFocusChangeListener { view, hasFocus ->

                    handleFocusChange(position, rootView, handler, schedule, view, hasFocus)
                }
            }

            // Only the first row keeps full-strength text when unfocused; the others use
            // dimColors.
            val textColors = if (position == 0) focusColors else dimColors

            startsAtView.apply {
                setTextColor(textColors)
                val isCompact = context.isCompactScreen()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isCompact) 10.5F else 12.5F)
                // Reads raw schedule fields by key; a missing key leaves the text null.
                text = schedule["scheduleStartsAt"]?.toString()
            }

            titleView.apply {
                setTextColor(textColors)
                val isCompact = context.isCompactScreen()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isCompact) 11F else 13.5F)
                text = schedule["scheduleTitle"]?.toString()
                // An empty title is hidden, so it takes no space in the card.
                isVisible = text.isNotBlank()
            }

            subtitleView.apply {
                setTextColor(textColors)
                val isCompact = context.isCompactScreen()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isCompact) 9F else 11F)
                text = schedule["scheduleSubTitle"]?.toString()
                isVisible = text.isNotBlank()
            }

            progressBar.apply {
                if (schedule.isOnAir(networkTimeProvider.get())) {
                    // Both values are milliseconds: a 30-minute program gives max 1,800,000 and,
                    // ten minutes after its start, progress 600,000.
                    max = schedule.getScheduleDurationMs().toInt()
                    progress = (networkTimeProvider.get() - schedule.scheduleStartsAtEpoch).toInt()
                    isVisible = true
                } else {
                    isVisible = false
                }
            }
        }

        fun updateSelection(position: Int) {
            // Rebinds the previously selected row so it unchecks; e.g. with row 2 selected, a
            // click on row 5 notifies row 2 and then stores 5. Reselecting the same row notifies
            // nothing.
            selectedPosition?.takeIf { it != position }?.let { previousPosition ->
                notifyItemChanged(previousPosition)
            }

            selectedPosition = position
        }

        open fun applyStyle() {
            // The track is the page foreground at 20% opacity and the filled part is full color,
            // with corner rounding of 2.
            progressBar.apply {
                progressDrawable =
                    DrawableFactory.createProgressDrawable(
                        backgroundColor = context.getColorWithOpacity(R.color.page_foreground, .2F),
                        progressColor = context.getThemeColor(R.color.page_foreground),
                        rounded = 2F,
                    )
            }
        }
    }
}
