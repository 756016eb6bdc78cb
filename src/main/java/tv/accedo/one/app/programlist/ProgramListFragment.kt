/*
 * Shows a program schedule screen with a horizontal channel strip, a row of day tabs and a
 * vertical list of programs, plus a spinner and an empty-state view. Settings come from the
 * enabled schedule feature keyed "programList" in the S3 config, and the adapters are built from
 * those settings lazily. Tab and channel clicks are passed to ProgramListViewModel, whose state
 * LiveData decides which views show and when the adapters are refilled. onViewCreated sets up the
 * views and starts loading channels; onActivityCreated then fills the adapters and starts
 * observing.
 */
package tv.accedo.one.app.programlist

import tv.accedo.one.app.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.style.fadeIn
import base.EpgBaseFragment
import dagger.hilt.android.AndroidEntryPoint
import app.user3.ConfigRepository
import app.ui.binding.ScreenProgramListBinding
import app.recycler.CenteredMaxWidthDecoration
import app.binding.createBindingContext
import app.binding.createDictionary
import kotlinx.coroutines.launch
import app.navigation.NavigationListener
import javax.inject.Provider
import ui.schedule.ChannelAdapter
import ui.schedule.ScheduleAdapter
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.dynamicui.utils.SnapPositionHelper
import app.util.addDays
import app.util.getDrawableSafe
import app.util.isOnAir
import app.util.toLocale
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

@AndroidEntryPoint(EpgBaseFragment::class)
class ProgramListFragment : Hilt_ProgramListFragment(), ChannelAdapter.ChannelClickListener, ScheduleAdapter.PlayNowClickListener {
    /**
     * Read through get() each time a current time is needed, so on-air checks use a fresh value;
     * the same provider is handed to ScheduleAdapter.
     */
    @Inject
    lateinit var networkTimeProvider: Provider<Long>
    @Inject
    lateinit var configRepository: ConfigRepository
    @Inject
    lateinit var analytics: OneAnalytics
    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    /**
     * Set in onCreateView and cleared in onDestroyView so the fragment keeps no views after they
     * are destroyed; each later use checks it for null first.
     */
    private var binding: ScreenProgramListBinding? = null
    /**
     * Lazy because requireContext and findNavController need an attached fragment; it is first
     * built when a play-now click is handled.
     */
    private val navigator by lazy {
        navigationListenerFactory.create(
            requireContext(),
            findNavController(),
            requestActivityForResult
        )
    }
    private val viewModel: ProgramListViewModel by viewModels()
    /**
     * Global context plus a "screen" dictionary holding the translated title (fallback "Program
     * List") and type "programList"; used for translations, both adapters and the screen.view
     * event.
     */
    private val bindingContext by lazy {
        val global = GlobalBindingContext
        global.withElement(
            createDictionary(
                "screen", mapOf(
                    "title" to global.translate("programlist.title", "Program List"),
                    "type" to "programList"
                )
            )
        )
    }
    /**
     * The first enabled schedule entry keyed "programList"; error() throws IllegalStateException
     * on first access if there is none, and the first access happens when onViewCreated builds the
     * tabs.
     */
    private val scheduleProperties by lazy {
        configRepository.getS3Config().features.schedule.firstOrNull {
            it.enabled && it.key == "programList"
        }?.properties ?: error("ProgramList not enabled. We should not be on ProgramListFragment.")
    }
    /**
     * Used only for tab labels when tabBarDateFormatLiquid is empty, with the locale taken from
     * the config.
     */
    private val dateFormat by lazy {
        SimpleDateFormat(scheduleProperties.tabBarDateFormat, configRepository.getCurrentLocale().toLocale())
    }

    /**
     * Replaced in onViewCreated by a helper attached to the channel list; snap calls depend on
     * that attachment.
     */
    private var layoutHelper: SnapPositionHelper = SnapPositionHelper()

    private val channelAdapter by lazy { ChannelAdapter(scheduleProperties, bindingContext, this) }
    private val scheduleAdapter by lazy { ScheduleAdapter(scheduleProperties, bindingContext, this, networkTimeProvider) }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, so returning to this screen logs another screen.view.
        analytics.track("screen.view", bindingContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ScreenProgramListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shadows the field with a non-null local for the rest of setup.
        val binding = binding ?: return
        with(binding.navigationBar) {
            bindTitle(viewLifecycleOwner, bindingContext.translate("programlist.title"))
            (activity as? AppCompatActivity)?.let { activity ->
                activity.setSupportActionBar(toolbar)
                // The toolbar's own title is hidden because the title is drawn through bindTitle
                // above.
                activity.supportActionBar?.setDisplayShowTitleEnabled(false)
            }
        }

        binding.spinner.applyColors(false)
        // Adds one tab per day for tabBarDays; index 0 is the translated "today" and index n is n
        // days ahead, so tabBarDays = 3 gives Today, +1 day, +2 days.
        binding.tabLayout.let {
            (0 until scheduleProperties.tabBarDays).forEach { index ->
                it.addTextTab(when (index) {
                    0 -> bindingContext.translate("programlist.today")
                    else -> {
                        val calendar = Calendar.getInstance()
                        val tabDate = calendar.addDays(index).timeInMillis
                        // The Liquid template gets tab.date in seconds: tabDate is in
                        // milliseconds, so 86_400_000 ms becomes 86_400.
                        if (scheduleProperties.tabBarDateFormatLiquid.isNotEmpty()) {
                            createBindingContext(
                                createDictionary(
                                    "tab", mapOf(
                                        "date" to tabDate / 1000
                                    )
                                )
                            ).evaluate(scheduleProperties.tabBarDateFormatLiquid)
                        } else {
                            dateFormat.format(Date(tabDate))
                        }
                    }
                })
            }
            // Selects the saved day before the listener is set, so this selection does not trigger
            // a reload; if the index is past the last tab, getTabAt returns null and no tab is
            // selected here.
            it.getTabAt(viewModel.selectedDayIndex)?.select()
            // Shows the spinner and hides the results at once, then asks the view model for the
            // chosen day.
            it.onTabSelectedListener = { tab ->
                binding.spinner.visibility = View.VISIBLE
                binding.noResultView.visibility = View.GONE
                binding.gridList.visibility = View.GONE
                viewModel.selectDay(tab.position)
            }
        }
        binding.list.let {
            it.layoutManager = LinearLayoutManager(it.context, RecyclerView.HORIZONTAL, false)
            it.adapter = channelAdapter
            it.addItemDecoration(
                CenteredMaxWidthDecoration(
                    it.context,
                    false,
                    R.dimen.space_xxl,
                    R.dimen.inner_spacing_m
                )
            )
            // A new helper is attached each time the view is created, because the earlier one was
            // tied to the previous list view.
            layoutHelper = SnapPositionHelper().apply {
                attachToRecyclerView(binding.list)
            }
        }
        binding.gridList.let {
            it.layoutManager = LinearLayoutManager(it.context, RecyclerView.VERTICAL, false)
            it.adapter = scheduleAdapter
        }
        binding.noResultView.let {
            it.setTitle(bindingContext.translate("programlist.offAir.title"))
            it.setDescription(bindingContext.translate("programlist.offAir.text"))
            it.setIconDrawable(it.context.getDrawableSafe("calendar"))

        }

        // Called last, after the adapters and listeners are in place.
        viewModel.loadChannels()
    }

    /**
     * Runs after onViewCreated, so the binding and snap helper exist; the adapters are first
     * filled with whatever the view model already holds, such as after a configuration change.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        channelAdapter.setItems(viewModel.channels)
        scheduleAdapter.setItems(viewModel.programs)

        // Channel positions are offset by initialPosition: with initialPosition 1000 and
        // selectedChannelIndex 2, the strip snaps to and highlights position 1002.
        layoutHelper.snapToPosition(channelAdapter.initialPosition + viewModel.selectedChannelIndex)
        channelAdapter.setSelected(channelAdapter.initialPosition + viewModel.selectedChannelIndex)

        // Tied to viewLifecycleOwner so updates stop when the view is destroyed; the binding null
        // check covers any late delivery.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            val binding = binding ?: return@observe
            // Visibility is updated first, and then each state does its own work.
            binding.updateVisibility(state)
            when (state) {
                ProgramListViewModel.State.CHANNELS_LOADING -> {
                    // Stops any slide-out in progress and resets the offset, so the spinner
                    // appears where it was laid out.
                    binding.spinner.animate()?.cancel()
                    binding.spinner.translationY = 0.0f
                }
                ProgramListViewModel.State.CHANNELS_LOADED -> {
                    channelAdapter.setItems(viewModel.channels)
                    layoutHelper.snapToPosition(channelAdapter.initialPosition + viewModel.selectedChannelIndex)
                    channelAdapter.setSelected(channelAdapter.initialPosition + viewModel.selectedChannelIndex)
                }
                // Posted so that the channel list has been measured before its height is used as
                // the slide distance.
                ProgramListViewModel.State.SCHEDULE_LOADING -> binding.spinner.post {
                    animateScheduleOut(binding)
                }
                ProgramListViewModel.State.SCHEDULE_LOADED -> {
                    // Items are set before scrolling so the target row exists; indexOfFirst
                    // returns -1 when nothing is on air and 0 for the top row, and takeIf skips
                    // both cases.
                    scheduleAdapter.setItems(viewModel.programs)
                    // scroll to the program that is currently on air
                    viewModel.programs.indexOfFirst { it.isOnAir(networkTimeProvider.get()) }.takeIf { it > 0 }?.let { index ->
                        (binding.gridList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, 0)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Smoothly scrolls the tapped channel into its snap position, then selects it in
     * lifecycleScope, which is tied to the fragment and not to its view.
     */
    override fun onChannelClick(view: View, position: Int) {
        layoutHelper.smoothScrollToView(view)
        lifecycleScope.launch {
            viewModel.selectChannel(position)
        }
    }

    override fun onPlayNowClick() {
        // Nothing happens when the view model has no current program.
        val item = viewModel.currentProgram ?: return
        navigator.dispatch(
            OneActionPlay.instance(item.id, item.type)
        )
    }

    private fun animateScheduleOut(binding: ScreenProgramListBinding) {
        // Slides the spinner down by the channel list's height over 300 ms.
        binding.spinner.animate()?.setDuration(300)?.translationY(binding.list.measuredHeight.toFloat())
    }

    /**
     * Tabs and channels are hidden while channels load or are empty, the grid fades in only on
     * SCHEDULE_LOADED, the spinner shows in either loading state, and the empty view shows in
     * either empty state.
     */
    private fun ScreenProgramListBinding.updateVisibility(state: ProgramListViewModel.State) {
        tabLayout.visibility = when(state) {
            ProgramListViewModel.State.CHANNELS_LOADING, ProgramListViewModel.State.CHANNELS_EMPTY -> View.GONE
            else -> View.VISIBLE
        }
        list.visibility = when(state) {
            ProgramListViewModel.State.CHANNELS_LOADING, ProgramListViewModel.State.CHANNELS_EMPTY -> View.GONE
            else -> View.VISIBLE
        }
        when(state) {
            ProgramListViewModel.State.SCHEDULE_LOADED -> gridList.fadeIn()
            else -> gridList.visibility = View.GONE
        }
        spinner.visibility = when (state) {
            ProgramListViewModel.State.CHANNELS_LOADING, ProgramListViewModel.State.SCHEDULE_LOADING -> View.VISIBLE
            else -> View.GONE
        }
        noResultView.visibility = when(state) {
            ProgramListViewModel.State.CHANNELS_EMPTY, ProgramListViewModel.State.SCHEDULE_EMPTY -> View.VISIBLE
            else -> View.GONE
        }
    }
}
