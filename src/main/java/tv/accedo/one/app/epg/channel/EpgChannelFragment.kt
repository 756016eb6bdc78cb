/*
 * Shows one channel's program list: a day picker, a channel picker, the channel's schedule list,
 * and an info panel for the focused or selected schedule. EpgViewModel drives it: channelsLiveData
 * fills the day picker, and its state LiveData decides which of the loading, empty and program
 * views is shown and, on CHANNELS_LOADED, starts onChannelsLoaded. onChannelsLoaded settles the
 * channel, sets the header, adds the schedule child fragment and fills the channel picker.
 * Schedule adapter callbacks go through setScheduleInfo, which either navigates to a full-screen
 * info destination or binds the info into the child fragment. onViewCreated must build epgRules
 * before setUi and the observers, since all of them read it.
 */
package tv.accedo.one.app.epg.channel

import android.os.Bundle
import base.BaseFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.createDictionary
import dagger.hilt.android.AndroidEntryPoint
import app.recycler.GapItemDecoration
import app.recycler.ListDividerDecoration
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.Logger
import epg.schedule.ScheduleAdapter
import epg.ui.ChannelAdapter
import epg.ui.DayListAdapter as EpgDatePickerAdapter
import epg.ui.EpgChannelFragmentArgs
import app.extensions.setTextColorRes
import timer.RefreshTimer
import app.navigation.createTransitionAnimations
import tv.accedo.one.app.R
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.app.epg.EpgViewModel
import tv.accedo.one.app.epg.schedule.EpgScheduleFragment
import tv.accedo.one.app.epg.schedule.EpgScheduleFragment.ScheduleInfoContentItem
import tv.accedo.one.app.epg.schedule.EpgScheduleFragmentArgs
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.resource.ResourceLoader
import util.afterMeasured
import app.util.dpToPxInt
import app.util.findCurrentItemIndex
import app.util.getColorWithOpacity
import app.util.getDrawableSafe
import app.util.getViewThemeColor
import app.util.setBackgroundColorRes
import util.setStartPadding
import app.util.toCalendar
import app.util.toDate
import app.ui.binding.ButtonPanelBinding
import app.ui.binding.EpgScreenBinding

@AndroidEntryPoint(BaseFragment::class)
class EpgChannelFragment : Hilt_EpgChannelFragment() {

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var networkTimeProvider: Provider<Long>

    /**
     * Despite its name, this holds the navigation arguments: scheduleDay, scheduleId and
     * channelId.
     */
    private val scheduleViewModel by navArgs<EpgChannelFragmentArgs>()

    private val viewModel: EpgViewModel by viewModels()

    /**
     * Set between onCreateView and onDestroyView; code that can run later, such as setChannelImage
     * and loadChannelPicker, reads it through null checks.
     */
    private var binding: EpgScreenBinding? = null

    /**
     * Assigned in onViewCreated; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var epgRules: EpgRules

    private val bindingContext: BindingContext by lazy {
        // Built on first access in onResume: a screen element whose title is the translated
        // "programlist.title", falling back to "Program List".
        GlobalBindingContext.withElement(
            createDictionary(
                "screen",
                mapOf(
                    "title" to GlobalBindingContext.translate("programlist.title", "Program List"),
                    "type" to "programList"
                )
            )
        )
    }

    /**
     * Created at the end of onViewCreated; onResume starts it and onPause stops it, so it only
     * ticks while the fragment is resumed.
     */
    private var refreshTimer: RefreshTimer? = null

    /**
     * Starts as an empty ContentItem and is replaced by onChannelsLoaded and by channel picker
     * clicks. The header, the picker and ScheduleAdapter.updateChannel read it.
     */
    private var selectedChannel: ContentItem = ContentItem()

    private lateinit var epgChannelPickerAdapter: ChannelAdapter

    /**
     * Stays null when the config opens schedule info full screen, because addScheduleFragment then
     * adds nothing.
     */
    private var scheduleFragment: EpgScheduleFragment? = null

    /**
     * Set when full-screen info is opened, and cleared by the next SCHEDULE_LOADED, which then
     * keeps the list position instead of scrolling.
     */
    private var scheduleInfoShown = false

    /**
     * Every read calls releaseBinding on the child fragment, if there is one; the state observer
     * reads it as a bare statement and drops the result.
     */
    private val scheduleBinding: ButtonPanelBinding?
        get() = scheduleFragment?.releaseBinding()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reuses a binding that still exists; otherwise it inflates without attaching to the
        // container and stores the result.
        val root = binding?.root ?: run {
            EpgScreenBinding.inflate(inflater, container, false).also { binding = it }.root
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding once the view is gone, so later callbacks find null and return early.
        binding = null
    }

    override fun onPause() {
        // The timer is stopped before super.onPause, so no refresh tick runs while the fragment
        // pauses.
        refreshTimer?.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Each resume restarts the timer and tracks a new screen view.
        refreshTimer?.start()
        analytics.track("screen.view", bindingContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Leaves early when no view was inflated; every lambda below captures this local binding,
        // not the field.
        val binding = binding ?: return
        val context = context ?: return
        // Must come before setUi and the observers, which read epgRules.config and formFactor.
        epgRules = EpgRules(context, viewModel.formFactor, EpgRules.EpgType.CHANNEL)
        epgChannelPickerAdapter = ChannelAdapter(epgRules.config)

        // Selects the day passed in the navigation arguments, converted from calendar form to a
        // date.
        viewModel.selectDate(scheduleViewModel.scheduleDay.toCalendar().toDate(), false)

        setUi(binding)

        // Each emission replaces the day picker's days and re-marks the view model's selected day.
        // The cast only works because setUi, called just above, installed an EpgDatePickerAdapter.
        viewModel.channelsLiveData.observe(viewLifecycleOwner) { days ->
            val recyclerView = binding.uiChannels
            val dayListAdapter = recyclerView.adapter as EpgDatePickerAdapter
            dayListAdapter.days = days
            dayListAdapter.selectDay(viewModel.selectedDay)
            if (viewModel.selectedDay.isToday) {
                // Only today restores the saved scroll position; other days keep the list where it
                // is.
                recyclerView.scrollToPosition(viewModel.scrollPosition)
            }
        }
        viewModel.loadChannels()

        // Observe EPG state changes and update the UI accordingly.
        viewModel.state.observe(viewLifecycleOwner) { uiState: EpgViewModel.State? ->
            Logger.debug("EPG state: $uiState")
            // Each state shows exactly one of the loading, empty and program views; any other
            // state, including null, leaves the views unchanged.
            when (uiState) {
                EpgViewModel.State.CHANNELS_LOADING -> {
                    binding.noResultView.visibility = View.GONE
                    binding.uiPrograms.visibility = View.GONE
                    binding.loadingView.visibility = View.VISIBLE
                    // The header icon and title text are cleared so the previous channel's header
                    // doesn't stay visible while loading.
                    binding.headerTvIcon?.setImageResource(android.R.color.transparent)
                    binding.zoningAjustmentChecker?.text = ""
                }

                // Starts the onChannelsLoaded coroutine; the returned Job is not kept.
                EpgViewModel.State.CHANNELS_LOADED -> onChannelsLoaded()

                EpgViewModel.State.CHANNELS_EMPTY -> {
                    binding.loadingView.visibility = View.GONE
                    binding.uiPrograms.visibility = View.GONE
                    binding.noResultView.visibility = View.VISIBLE
                    binding.headerTvIcon?.setImageResource(android.R.color.transparent)
                    binding.zoningAjustmentChecker?.text = ""
                }

                EpgViewModel.State.SCHEDULE_LOADING -> {
                    // Reading the property releases the child fragment's binding, if a child
                    // fragment exists.
                    scheduleBinding
                    binding.noResultView.visibility = View.GONE
                    binding.uiPrograms.visibility = View.GONE
                    binding.loadingView.visibility = View.VISIBLE
                }

                EpgViewModel.State.SCHEDULE_LOADED -> {
                    binding.loadingView.visibility = View.GONE
                    binding.noResultView.visibility = View.GONE
                    // The label lets return@list leave only this apply block after the list is
                    // made visible.
                    binding.uiPrograms.apply list@ {
                        val schedules = viewModel.schedules
                        (adapter as? ScheduleAdapter)?.apply {
                            updateChannel(
                                selectedChannel,
                                viewModel.schedules
                            )
                            if (epgRules.config.isHighlighted()) {
                                selectScheduleById(scheduleViewModel.scheduleId)
                            }
                        }
                        // A negative index is treated below as meaning there is no current item.
                        val index = schedules.findCurrentItemIndex(networkTimeProvider.get())
                        // Checks run in priority order. Returning from full-screen info keeps the
                        // position. Today with a current item scrolls to it: index 5 gives
                        // scrollToPosition(5). Any other case scrolls to 0.
                        if (scheduleInfoShown) {
                            scheduleInfoShown = false
                            this@list.visibility = View.VISIBLE
                            return@list
                        }
                        if (index >= 0 && viewModel.selectedDay.isToday) {
                            scrollToPosition(index)
                            this@list.visibility = View.VISIBLE
                            return@list
                        }
                        scrollToPosition(0)
                        this@list.visibility = View.VISIBLE
                    }
                }

                EpgViewModel.State.SCHEDULE_EMPTY -> {
                    scheduleBinding
                    binding.loadingView.visibility = View.GONE
                    binding.uiPrograms.visibility = View.GONE
                    binding.noResultView.visibility = View.VISIBLE
                }

                else -> return@observe
            }
        }

        // When the view model already holds channels, the channel setup runs at once; otherwise
        // channels are requested again.
        if (viewModel.channels.isNotEmpty()) {
            onChannelsLoaded()
        } else {
            // Start loading data
            viewModel.loadChannelsAgain(false)
        }

        // Each refresh tick checks whether the selected day was today; if so it moves the
        // selection to the new today.
        refreshTimer = RefreshTimer(networkTimeProvider).apply {
            addListener {
                binding.uiChannels.adapter as EpgDatePickerAdapter
                if (viewModel.selectedDay.wasToday) {
                    Logger.debug("Change the selected day of the DatePicker as the day changed.")
                    viewModel.reselectDay(viewModel.today)
                    // We need to wait for the schedules to be loaded before we can focus on the
                    // current schedule.
                    viewModel.state.observeState(viewLifecycleOwner) {
                        if (viewModel.schedules.isEmpty()) {
                            return@observeState
                        }
                        lifecycleScope.launch {
                            // Delay the selection of the current schedule.
                            delay(100)
                            val schedules = viewModel.schedules
                            val currentItemIndex =
                                schedules.findCurrentItemIndex(networkTimeProvider.get())
                            Logger.debug("Select the item $currentItemIndex in schedule")
                            // If that row isn't laid out, no view holder is found and focus stays
                            // where it was.
                            binding.uiPrograms
                                .findViewHolderForAdapterPosition(currentItemIndex)
                                ?.itemView
                                ?.requestFocus()
                        }
                    }
                } else {
                    Logger.debug("Not change the selected day of the DatePicker as not today was selected.")
                }
            }
        }
    }

    /**
     * Loads the channel picker with either the selected channel or all channels, depending on
     * the EPG config.
     */
    private fun loadChannelPicker() {
        // channelPickerMode 1 shows only the selected channel. Any other value up to 4, including
        // 0 and negatives, shows all channels, and values above 4 show only the selected one. For
        // example, mode 3 lists all channels and mode 5 lists one.
        val channelList = when (epgRules.config.channelPickerMode) {
            1 -> listOf(selectedChannel)
            else -> if (epgRules.config.channelPickerMode <= 4) {
                viewModel.channels
            } else {
                listOf(selectedChannel)
            }
        }

        // The block reads the list's width, so it runs through afterMeasured, with the channel
        // picker RecyclerView as receiver.
        binding?.recyclerView?.afterMeasured {
            val maxTotalWidth = width - paddingLeft - paddingRight
            // The count of visible columns and the gaps between them depend on the number of
            // channels. With 1000 px usable, four or more channels and a 48 px gap, totalGap is
            // 144 and each item gets (1000 - 144) / 3.3 ≈ 259 px; with two channels, each item
            // gets (1000 - 48) / 2 = 476 px.
            val maxCol: Double = when (channelList.size) {
                1 -> 1.0
                2 -> 2.0
                3 -> 3.0
                else -> 3.3
            }
            val itemGap = context.dpToPxInt(24)
            val totalGap = when (channelList.size) {
                1 -> 0
                2 -> itemGap
                3 -> itemGap * 2
                else -> itemGap * 3
            }
            // toInt truncates the fraction, so items never add up to more than the usable width.
            val maxItemWith = ((maxTotalWidth - totalGap) / maxCol).toInt()
            epgChannelPickerAdapter.itemWidth = maxItemWith
            epgChannelPickerAdapter.items = channelList
            epgChannelPickerAdapter.selectedChannelId = selectedChannel.id
            // A click selects the channel in the view model, then updates the field and the header
            // image inside the same coroutine.
            epgChannelPickerAdapter.onItemClickListener = { item ->
                lifecycleScope.launch {
                    viewModel.selectChannel(item.id)
                    // the header and the schedule's rows follow the chosen channel
                    selectedChannel = item
                    setChannelImage(item["channelImageUrl"]?.toString() ?: "")
                }
            }
            // The adapter is reassigned on every picker load, with the new items, width and
            // selection.
            adapter = epgChannelPickerAdapter
            // The picker is loaded again on each channels load, and its gap is added only once.
            if (itemDecorationCount == 0) addItemDecoration(GapItemDecoration(itemGap))
        }
    }

    /**
     * Shows the schedule fragment in the schedule info panel, unless the schedule info opens
     * full screen.
     */
    private fun addScheduleFragment() {
        // Only a non-full-screen config gets a child fragment. replace swaps out any earlier one,
        // and the field is overwritten to match.
        if (!epgRules.config.isFullScreen()) {
            val fragment = EpgScheduleFragment().also {
                // The child fragment receives the selected channel's type as its navigation
                // argument.
                it.arguments = EpgScheduleFragmentArgs(selectedChannel.type).toBundle()
            }
            scheduleFragment = fragment
            childFragmentManager.commit {
                replace(R.id.fragment_container, fragment)
            }
        }
    }

    /**
     * Wraps an observer so it receives only the first SCHEDULE_LOADED or SCHEDULE_EMPTY value,
     * after which it detaches itself.
     */
    private fun LiveData<EpgViewModel.State>.observeState(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<EpgViewModel.State>
    ) {
        // Passes on the first loaded or empty schedule state, then stops observing.
        observe(lifecycleOwner, object : Observer<EpgViewModel.State> {
            override fun onChanged(value: EpgViewModel.State) {
                if (value == EpgViewModel.State.SCHEDULE_LOADED ||
                    value == EpgViewModel.State.SCHEDULE_EMPTY
                ) {
                    observer.onChanged(value)
                    // Removing the observer from inside onChanged is allowed by LiveData; it is
                    // also removed when the lifecycle owner is destroyed.
                    this@observeState.removeObserver(this)
                }
            }
        })
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the fragment's lifecycle. The schedule count
     * is set from the channel count first. The view model's current channel takes precedence over
     * the navigation argument, so a reload keeps the user's pick.
     */
    private fun onChannelsLoaded(): Job = lifecycleScope.launch {
        epgRules.setScheduleCount(viewModel.channels.size)
        val channelId = (viewModel.selectedChannel?.id ?: (scheduleViewModel.channelId))
        viewModel.selectChannel(channelId)
        val currentChannel = viewModel.selectedChannel
        // If no channel could be selected, the header, schedule fragment and picker are all left
        // untouched.
        if (currentChannel == null) {
            Logger.warn("Can't set channel, since the view model has no selected channel.")
            return@launch
        }
        selectedChannel = currentChannel
        // A missing image key gives an empty URL, which is then passed to the image loader.
        val channelImageUrl = selectedChannel["channelImageUrl"]?.toString() ?: ""
        setChannelImage(channelImageUrl)

        addScheduleFragment()
        loadChannelPicker()
    }

    /**
     * Shows the channel image, or the channel title when the image can't be loaded.
     */
    private fun setChannelImage(url: String) {
        // Returns when the view is gone or the layout has no headerTvIcon.
        val binding = binding ?: return
        val icon = binding.headerTvIcon ?: return
        // shown for the load: the image loader waits for the size of a view, which a hidden one never gets
        icon.visibility = View.VISIBLE
        // with(ResourceLoader) brings its loadImage extension into scope for the icon. On error,
        // the channel title replaces the icon.
        with(ResourceLoader) {
            icon.loadImage(
                url,
                placeholder = null,
                onSuccess = {
                    icon.visibility = View.VISIBLE
                    binding.zoningAjustmentChecker?.text = ""
                },
                onError = {
                    icon.visibility = View.GONE
                    binding.zoningAjustmentChecker?.text =
                        selectedChannel["channelTitle"]?.toString()
                }
            )
        }
    }

    /**
     * Sets the schedule info panel if the schedule ID is valid.
     */
    private fun setScheduleInfo(scheduleId: String) {
        // Focus callbacks pass null ids as an empty string, and these stop here.
        if (scheduleId.isBlank()) {
            Logger.info("Schedule ID is blank, not setting schedule info panel.")
            return
        }
        // Each early exit returns the Unit result of the log call, which fits this function's Unit
        // return type.
        val schedule = viewModel.findSchedule(scheduleId)
            ?: return Logger.info("Schedule with ID $scheduleId not found, not setting schedule info panel.")
        // The channel is taken from the view model, not from the selectedChannel field.
        val selectedChannel1 = viewModel.selectedChannel ?: return Logger.info(
            "There is no selected channel available, not setting schedule info panel."
        )
        val contentItem = ScheduleInfoContentItem(schedule)

        if (epgRules.config.isFullScreen()) {
            // Full-screen configs navigate to the info destination with the channel type and
            // schedule item, using transition animations.
            findNavController().navigate(
                R.id.fragmentEpgScheduleInfo,
                EpgScheduleFragmentArgs(
                    channelType = selectedChannel1.type,
                    scheduleInfoContentItem = contentItem
                ).toBundle(),
                requireContext().createTransitionAnimations()
            )
            // Skips scrolling to the current item on the next schedule load.
            scheduleInfoShown = true
        } else {
            // Otherwise the info is bound into the child fragment, if there is one.
            scheduleFragment?.bindScheduleInfo(contentItem)
        }

        // The latest ids are written into the fragment's arguments Bundle; a blank channel id is
        // stored as null, and nothing is written when arguments is null.
        arguments?.putString("scheduleId", scheduleId)
        arguments?.putString("channelId", selectedChannel1.id.takeIf { it.isNotBlank() })
    }

    private fun setUi(binding: EpgScreenBinding) {
        // TV only adds start padding. Mobile and tablet show the nav bar, make its toolbar the
        // action bar and hide that bar's own title, leaving the bound title. Any other form factor
        // gets neither.
        when (epgRules.formFactor) {
            EpgRules.FormFactor.TV -> {
                binding.root.setStartPadding(
                    resources.getDimensionPixelSize(R.dimen.left_margin)
                )
            }

            EpgRules.FormFactor.MOBILE, EpgRules.FormFactor.TABLET -> {
                binding.navBar
                    .apply {
                        bindTitle(
                            viewLifecycleOwner,
                            GlobalBindingContext.tr("programlist.title")
                        )
                        visibility = View.VISIBLE
                        val activity =
                            getActivity() as? AppCompatActivity?
                        if (activity != null) {
                            activity.setSupportActionBar(toolbar)
                            val actionBar = activity.getSupportActionBar()
                            actionBar?.setDisplayShowTitleEnabled(false)
                        }
                    }
            }

            else -> {}
        }

        // The player area uses the schedule style's header color; the root uses the EPG
        // background.
        binding.videoPlayerView.setBackgroundColorRes(epgRules.scheduleStyle.headerColor())
        binding.root.setBackgroundColorRes(R.color.epg_background)

        // Set divider color
        binding.border?.setBackgroundColorRes(epgRules.config.dividerColor())

        binding.zoningAjustmentChecker?.setTextColorRes(R.color.epg_text_color)

        // Initialize the date picker with the configured orientation
        binding.uiChannels.apply {
            val context = context
            // The Int from config.columns() is passed as the orientation argument, without
            // reversed layout.
            layoutManager = LinearLayoutManager(context, epgRules.config.columns(), false)
            // With no item animator, updated rows are redrawn without change animations.
            itemAnimator = null
            adapter =
                EpgDatePickerAdapter(epgRules.config).apply {
                    // Selecting the day that is already selected does nothing, so the view model
                    // isn't asked to reload it.
                    onDaySelected = { day, position ->
                        if (viewModel.selectedDay != day) {
                            viewModel.selectDay(day)
                            Logger.debug(
                                "Selected day: \"${day.label}\", position: $position"
                            )
                        }
                    }
                }
            // setUi runs once per view, so this decoration is added once.
            addItemDecoration(GapItemDecoration(epgRules.config.gap()))
        }

        // Initialize the channel picker as a horizontal list
        binding.recyclerView?.apply {
            // Only the layout is set here; loadChannelPicker assigns the adapter once channels are
            // loaded.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = null
        }

        // Initialize the program list as a vertical list
        binding.uiPrograms.apply {
            val context = context
            layoutManager = object :
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
                // Focus searches in every other direction fall back to the default behavior.
                override fun onFocusSearchFailed(
                    focused: View,
                    direction: Int,
                    recycler: RecyclerView.Recycler,
                    state: RecyclerView.State
                ): View? {
                    // Keep the focus in place when moving down finds no view.
                    return if (direction == View.FOCUS_DOWN) {
                        focused
                    } else super.onFocusSearchFailed(focused, direction, recycler, state)
                }
            }
            itemAnimator = null
            // Only styles with decoration get dividers: 1 thick, at 10% opacity, above the first
            // row and below the last.
            if (epgRules.scheduleStyle.hasDecoration()) {
                addItemDecoration(
                    ListDividerDecoration(
                        context.getColorWithOpacity(
                            R.color.epg_itemdecoration_color,
                            0.1f
                        ),
                        1,
                        dividerAboveFirstItem = true,
                        dividerBelowLastItem = true
                    )
                )
            }

            adapter =
                ScheduleAdapter(epgRules, networkTimeProvider).apply {
                    // Focus updates the info panel only for highlighting configs.
                    onScheduleFocused = { _, scheduleId ->
                        if (epgRules.config.isHighlighted()) {
                            setScheduleInfo(scheduleId.orEmpty())
                        }
                    }

                    // After a selection in a non-full-screen config, focus moves to the child
                    // fragment's app button, but not in touch mode.
                    onScheduleSelected = { _, _, scheduleId ->
                        setScheduleInfo(scheduleId)
                        scheduleFragment?.appButton?.let { b ->
                            if (!epgRules.config.isFullScreen() && !b.isInTouchMode) {
                                b.requestFocus()
                            }
                        }
                    }

                    // When the child's app button has focus and a row is selected, focus is moved
                    // back to that row; a null selectedPosition becomes -1 and skips this. The
                    // selected schedule's info is then shown.
                    onSelectionChanged = { _, selectedId, _ ->
                        if (selectedId != null) {
                            val shouldKeepChildFocus =
                                scheduleFragment?.appButton?.isFocused ?: false

                            val currentItemIndex = selectedPosition ?: -1
                            val hasCurrentProgramItem = currentItemIndex != -1

                            if (shouldKeepChildFocus && hasCurrentProgramItem) {
                                val holder =
                                    binding.uiPrograms.findViewHolderForAdapterPosition(
                                        currentItemIndex
                                    )
                                holder?.itemView?.requestFocus()
                            }

                            val scheduleId = selectedSchedule?.id
                            if (scheduleId != null) {
                                setScheduleInfo(scheduleId)
                            }
                        }
                    }
                }
        }

        // The empty view shows the translated off-air title, text and icon on the EPG background.
        binding.noResultView.apply {
            setBackgroundColorRes(R.color.epg_background)
            setTitle(GlobalBindingContext.tr("programlist.offAir.title"))
            setDescription(GlobalBindingContext.tr("programlist.offAir.text"))
            setIconDrawable(context.getDrawableSafe("empty_tab_menu"))
        }

        // The loading view is drawn without overlay, on the themed EPG background color.
        binding.loadingView.applyColors(
            shouldOverlay = false,
            forcedBackgroundColor = binding.loadingView.getViewThemeColor(R.color.epg_background)
        )
    }
}
