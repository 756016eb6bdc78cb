/*
 * Shows one row per channel in an EPG overview list: each row has a channel logo or title next to
 * a nested vertical list of that channel's programs, which ScheduleAdapter renders. Assigning
 * channelSchedules redraws every row. onBindViewHolder drops programs that have already ended at
 * the current network time and passes the rest to the holder. The nested lists of all holders
 * share one RecycledViewPool. Selections reach onItemSelected either from a row click, when rows
 * are selectable, or from the nested ScheduleAdapter.
 */
package tv.accedo.one.app.epg.overview

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.EpgScheduleBinding
import dynamicui.components.DrawableFactory
import app.extensions.setTextColorRes
import javax.inject.Provider
import app.recycler.ListDividerDecoration
import epg.schedule.ScheduleAdapter
import tv.accedo.one.app.R
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.resource.ResourceLoader
import app.util.dpToPxInt
import app.util.getColorWithOpacity
import app.util.getDrawableSafe
import app.util.inflater
import app.util.getThemeColor
import app.util.hasScheduleEnded
import app.util.isOnAir

class EpgOverviewAdapter(
    private val bindingContext: BindingContext,
    private val networkTimeProvider: Provider<Long>,
    private val epgRules: EpgRules,
    private val onItemSelected: (channelId: String, startTime: Long, programId: String) -> Unit
) : RecyclerView.Adapter<EpgOverviewAdapter.EpgOverviewViewHolder>() {

    /**
     * Shared by every holder's nested list, so program views scrolled off one channel row can be
     * reused in another.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    /**
     * Row positions follow the map's iteration order, because getItemId and onBindViewHolder look
     * up keys by index; mapOf keeps insertion order.
     */
    var channelSchedules: Map<ContentItem, List<ContentItem>> = mapOf()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // The stable id is the hash of the channel id; it falls back to the position when the
        // index has no key or the id is null.
        return channelSchedules.keys.elementAtOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgOverviewViewHolder {
        return EpgOverviewViewHolder(parent, bindingContext, onItemSelected)
    }

    override fun onBindViewHolder(holder: EpgOverviewViewHolder, position: Int) {
        val channel = channelSchedules.keys.elementAt(position)
        // Passed programs are those not ended at the current network time. A channel with no entry
        // gets an empty list, which shows the off-air view when schedules are shown.
        val schedule = channelSchedules[channel]
            ?.filter { !it.hasScheduleEnded(networkTimeProvider.get()) }
            ?: arrayListOf()

        holder.bind(channel, schedule)
    }

    override fun getItemCount() = channelSchedules.size

    /**
     * Inner, so it can use the outer adapter's epgRules, networkTimeProvider and shared
     * recycledViewPool.
     */
    inner class EpgOverviewViewHolder(
        private val itemParent: ViewGroup,
        private val bindingContext: BindingContext,
        private val onItemSelected: (channelId: String, startTime: Long, programId: String) -> Unit,
        private val binding: EpgScheduleBinding = EpgScheduleBinding.inflate(
            itemParent.context.inflater,
            itemParent,
            false
        )
    ) : RecyclerView.ViewHolder(binding.root) {
        private val context = itemParent.context
        private val borderDrawable: GradientDrawable
        private val focusStrokeDrawable: GradientDrawable

        init {
            val startMarginDividerSize = context.dpToPxInt(4)
            val currentTabColor = context.getThemeColor(R.color.pallet_layer_01_primary)
            borderDrawable = DrawableFactory.createStyledDrawable(
                context,
                0,
                startMarginDividerSize,
                backgroundColor = currentTabColor
            )

            val cornerRadius = context.dpToPxInt(4)
            focusStrokeDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setCornerRadius(cornerRadius.toFloat())
                setStroke(5, context.getThemeColor(R.color.pallet_accent_01))
                setBounds(0, 0, binding.root.measuredWidth, binding.root.measuredHeight)
                // just draw the stroke
            }

            // A selectable row takes D-pad focus itself and blocks its children, so focus lands on
            // the whole row rather than on single programs.
            if (epgRules.rowRules.selectable) {
                binding.root.isFocusable = true
                binding.root.isFocusableInTouchMode = false
                binding.root.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            // The first layer, the border, is always drawn. The second layer draws the accent
            // stroke only while the row is focused and nothing in other states.
            binding.root.background = LayerDrawable(
                arrayOf(
                    borderDrawable, // keep the original border
                    StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_focused), focusStrokeDrawable)
                        addState(StateSet.NOTHING, null)
                    }
                )
            )

            binding.recyclerView.apply {
                // EpgRecyclerView
                val glm = object : LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false) {

                    override fun requestChildRectangleOnScreen(
                        parent: RecyclerView,
                        child: View,
                        rect: Rect,
                        immediate: Boolean,
                        focusedChildVisible: Boolean
                    ): Boolean {
                        // Pads the requested area by 50 px above and below, so scrolling to a
                        // focused program also leaves some of its neighbours in view.
                        val childRect = Rect(rect.left, rect.top - 50, rect.right, rect.bottom + 50)
                        return super.requestChildRectangleOnScreen(parent, child, childRect, immediate, focusedChildVisible)
                    }

                    override fun onFocusSearchFailed(
                        focused: View,
                        focusDirection: Int,
                        recycler: RecyclerView.Recycler,
                        state: RecyclerView.State
                    ): View? {
                        var result: View? = focused
                        // When no next view is found moving down, returning the focused view keeps
                        // focus on the last program instead of letting it leave the list. Other
                        // directions use the default search.
                        if (focusDirection != View.FOCUS_DOWN) {
                            result = super.onFocusSearchFailed(focused, focusDirection, recycler, state)
                        }
                        return result
                    }
                }

                setRecycledViewPool(recycledViewPool)

                layoutManager = glm
                // One ScheduleAdapter per holder, reused across binds through updateChannel. Its
                // selections go to the same callback as row clicks.
                adapter = ScheduleAdapter(epgRules, networkTimeProvider).apply {
                    onScheduleSelected = onItemSelected
                }

                // With no animator, replacing a channel's schedule on rebind updates items without
                // change animations.
                itemAnimator = null

                if (epgRules.scheduleStyle.showDividers) {
                    addItemDecoration(
                        ListDividerDecoration(
                            this.context.getColorWithOpacity(R.color.page_secondary, 0.1f),
                            1,
                            this.context.dpToPxInt(18),
                            false,
                            false
                        )
                    )
                }
            }

            binding.titleView.setTextColorRes(R.color.epg_component_title_text_color)
        }

        fun bind(
            channel: ContentItem,
            schedule: List<ContentItem>
        ) = with(binding) {

            // Both children start hidden so that bindSchedule shows exactly one of them. If
            // showSchedule is off, both stay hidden.
            recyclerView.isVisible = false
            epgNoResultView.isVisible = false

            root.maxHeight = epgRules.rowRules.maxHeight
            root.minHeight = epgRules.rowRules.minHeight

            if (epgRules.rowRules.selectable) {
                bindClickAction(binding, channel, schedule)
            }

            // The guideline's percentage sets where the logo column ends and the schedule begins.
            guideline.setGuidelinePercent(epgRules.rowRules.guidelinePercent)

            if (epgRules.rowRules.showSchedule) {
                bindSchedule(binding, channel, schedule)
            }

            // imageView.tag holds the URL of the last logo that loaded. Rebinding the same channel
            // then skips the reload, while a failed load clears the tag so a later bind tries
            // again. Any load failure shows channelTitle instead. When the URL is empty and
            // matches the tag, the title is set directly.
            val channelLogoUrl = channel.get("channelImageUrl")?.toString() ?: ""
            if (imageView.tag != channelLogoUrl) {
                ResourceLoader.loadImage(
                    view = imageView,
                    url = channelLogoUrl,
                    onSuccess = {
                        this@with.imageView.tag = channelLogoUrl
                        this@with.imageView.isVisible = true
                        this@with.titleView.text = ""
                    },
                    onError = {
                        this@with.imageView.tag = ""
                        this@with.imageView.isVisible = false
                        this@with.titleView.run {
                            text = channel.get("channelTitle")?.toString()
                        }
                    }
                )
            } else if (channelLogoUrl.isEmpty()) {
                titleView.text = channel.get("channelTitle")?.toString()
            }
        }

        private fun bindSchedule(
            binding: EpgScheduleBinding,
            channel: ContentItem,
            schedule: List<ContentItem>
        ) {
            with(binding) {
                // A non-empty schedule is handed to the nested adapter. An empty one shows the
                // translated off-air title, text and icon instead.
                val childView = if (schedule.isNotEmpty()) {
                    recyclerView
                        .apply { (adapter as? ScheduleAdapter)?.updateChannel(channel, schedule) }
                } else {
                    epgNoResultView.apply {
                        setTitle(bindingContext.tr("programlist.offAir.title"))
                        setDescription(bindingContext.tr("programlist.offAir.text"))
                        setIconDrawable(context.getDrawableSafe("empty_tab_menu"))
                    }
                }

                childView.isVisible = true
            }
        }

        private fun bindClickAction(
            binding: EpgScheduleBinding,
            channel: ContentItem,
            schedule: List<ContentItem>
        ) {
            // The on-air program is found once, when the row binds, and the click listener keeps
            // it. A click therefore reports that program's start time and id. If no program was on
            // air, it reports the network time at the moment of the click and an empty program id.
            val currentProgram = schedule.firstOrNull { it.isOnAir(networkTimeProvider.get()) }
            binding.root.setOnClickListener {
                onItemSelected.invoke(
                    channel.id,
                    (if (currentProgram != null) currentProgram.scheduleStartsAtEpoch else networkTimeProvider.get())!!,
                    currentProgram?.id ?: ""
                )
            }
        }
    }
}
