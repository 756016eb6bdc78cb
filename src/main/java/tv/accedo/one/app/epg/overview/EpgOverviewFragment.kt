/*
 * Shows the program guide overview: a loading spinner, an off-air empty view, or a grid of channel
 * schedules, chosen by the view model's state. onViewCreated builds the EpgRules that every later
 * layout step reads, then observes the state. Once schedules load, the tab row is set up and the
 * grid is rebuilt after the list has been measured, and rebuilt again on each tab selection. A
 * refresh timer runs only between onResume and onPause. Picking an item stores its channel id in a
 * companion field and navigates to that channel's programs, so the next grid rebuild can focus
 * that item again.
 */
package tv.accedo.one.app.epg.overview

import android.os.Bundle
import android.view.FocusFinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import epg.ui.EpgChannelFragmentArgs
import base.BaseFragment
import app.binding.BindingContexts
import app.ui.binding.TabbedListBinding
import javax.inject.Provider
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.navigation.createTransitionAnimations
import app.recycler.GapItemDecoration
import com.google.android.material.tabs.TabLayout
import timer.RefreshTimer
import tv.accedo.one.app.R
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.app.epg.EpgViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.dynamicui.components.containers.multiview.OneTabLayout
import util.afterMeasured
import app.util.dpToPxInt
import app.util.getDrawableSafe
import app.util.setBackgroundColorRes

/**
 * Fragment for displaying EPG overview with tabs for "Live Now" and "Channels" sections.
 */
@AndroidEntryPoint(BaseFragment::class)
class EpgOverviewFragment : Hilt_EpgOverviewFragment() {

    /**
     * Because it is kept in the companion object, the pending id outlives the fragment's view and
     * the fragment instance, and is shared by every instance; an empty string means there is
     * nothing to restore.
     */
    companion object {
        // Channel whose item gets the focus back once the list is set up again
        private var pendingFocusId = ""
    }

    @Inject
    lateinit var analytics: OneAnalytics

    /**
     * Supplies the time to the refresh timer and to each adapter that is created.
     */
    @Inject
    lateinit var networkTimeProvider: Provider<Long>

    /**
     * Created in onViewCreated; the safe calls in onPause and onResume skip it while it is still
     * null.
     */
    private var refreshTimer: RefreshTimer? = null

    private val viewModel by viewModels<EpgViewModel>()

    /**
     * Set in onCreateView and cleared in onDestroyView, so code that runs outside the view's
     * lifetime reaches it through safe calls.
     */
    private var binding: TabbedListBinding? = null

    /**
     * Assigned in onViewCreated; setupTabLayout, applyTabSelection and setupRecyclerView all read
     * it, so they must only run after that.
     */
    private lateinit var epgRules: EpgRules

    /**
     * One decoration per fragment, added to the list once per view; setupRecyclerView updates its
     * gap on every rebuild.
     */
    private val itemDecoration = GapItemDecoration()

    /**
     * A screen element with a translated title and the type "programList", used for the
     * screen.view analytics event and handed to every adapter.
     */
    private val bindingContext: BindingContext by lazy {
        GlobalBindingContext.withElement(
            BindingContexts.createDictionary(
                "screen",
                mapOf(
                    "title" to GlobalBindingContext.translate("programlist.title", "Program List"),
                    "type" to "programList"
                )
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // An inflated binding is reused only while it is still set; onDestroyView clears it, so a
        // recreated view gets a fresh inflate.
        val b = binding ?: TabbedListBinding.inflate(inflater, container, false).also { binding = it }
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onPause() {
        refreshTimer?.stop()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        refreshTimer?.start()

        // Every resume refreshes the schedules and logs a screen view, not only the first one.
        viewModel.refreshSchedules()

        analytics.track("screen.view", bindingContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context the method returns before epgRules, the observer or the timer are set
        // up.
        val context = context ?: return

        epgRules = EpgRules(context, viewModel.epgConfig, EpgRules.EpgType.OVERVIEW)

        binding?.apply {
            // TV gets 30dp side padding and a fixed top spacing. Mobile and tablet show the
            // navigation bar as the support action bar with the action bar's own title hidden. Any
            // other form factor keeps the default layout.
            when (epgRules.formFactor) {
                EpgRules.FormFactor.TV -> {
                    val horizontalPadding = context.dpToPxInt(30)
                    root.setPadding(horizontalPadding, resources.getDimensionPixelSize(R.dimen.spacing_quad), horizontalPadding, root.paddingBottom)
                }

                EpgRules.FormFactor.MOBILE, EpgRules.FormFactor.TABLET -> {
                    navigationBar.bindTitle(viewLifecycleOwner, GlobalBindingContext.translate("programlist.title"))
                    navigationBar.setVisibility(View.VISIBLE)
                    (activity as? AppCompatActivity)?.apply {
                        setSupportActionBar(navigationBar.toolbar)
                        supportActionBar?.setDisplayShowTitleEnabled(false)
                    }
                }

                else -> Unit
            }

            root.setBackgroundColorRes(R.color.color_background)
            loadingSpinner.applyColors(false)

            recyclerView.addItemDecoration(itemDecoration)

            viewModel.state.observe(viewLifecycleOwner) { state ->
                when (state) {
                    EpgViewModel.State.ALL_SCHEDULES_LOADING -> {
                        tabLayout.setVisibility(View.GONE)
                        recyclerView.setVisibility(View.GONE)
                        loadingSpinner.setVisibility(View.VISIBLE)
                        emptyView.setVisibility(View.GONE)
                    }

                    EpgViewModel.State.ALL_SCHEDULES_LOADED -> {
                        // The channel count is stored on the rules before the tab row and the grid
                        // are configured from them.
                        epgRules.channelCount = viewModel.channels.size
                        setupTabLayout(tabLayout)

                        recyclerView.setVisibility(View.VISIBLE)
                        // Deferred until the list is measured, because setupRecyclerView divides
                        // measuredWidth among the columns.
                        recyclerView.afterMeasured {
                            setupRecyclerView(this, true)
                        }
                        loadingSpinner.setVisibility(View.GONE)
                        emptyView.setVisibility(View.GONE)
                    }

                    // A null state is handled the same as an empty schedule and shows the off-air
                    // message.
                    null, EpgViewModel.State.ALL_SCHEDULES_EMPTY -> {
                        tabLayout.setVisibility(View.GONE)
                        recyclerView.setVisibility(View.GONE)
                        loadingSpinner.setVisibility(View.GONE)
                        emptyView.apply {
                            setTitle(GlobalBindingContext.translate("programlist.offAir.title"))
                            setDescription(GlobalBindingContext.translate("programlist.offAir.text"))
                            setIconDrawable(context.getDrawableSafe("empty_tab_menu"))
                            setVisibility(View.VISIBLE)
                        }
                    }

                    else -> Unit
                }
            }

            // When the view is recreated with data already loaded, loading is skipped and the
            // observer is fed the current LOADED state instead.
            if (viewModel.state.value != EpgViewModel.State.ALL_SCHEDULES_LOADED) {
                viewModel.loadSchedules()
            }
        }

        refreshTimer = RefreshTimer(networkTimeProvider).apply {
            setOnRefresh {
                viewModel.refreshSchedules()
            }
        }

    }

    private fun setupTabLayout(tabLayout: OneTabLayout) {
        tabLayout.setVisibility(epgRules.layoutConfig.tabLayoutVisibility)

        if (tabLayout.visibility == View.VISIBLE) {
            // selectedTabPosition is negative only while the layout has no tabs, so the tabs and
            // the listener are added once per tab layout and not again on later loads.
            if (tabLayout.selectedTabPosition < 0) {
                tabLayout.setTabStyle(epgRules.layoutConfig.tabStyle)
                tabLayout.addTab(GlobalBindingContext.translate("programlist.menu.liveNow.label"))
                tabLayout.addTab(GlobalBindingContext.translate("programlist.menu.channels.label")).apply {
                    // The channels tab is selected here when the config says so; otherwise the
                    // first tab added stays selected.
                    if (epgRules.layoutConfig.isChannelsTabSelected) select()
                }
                tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        applyTabSelection(tab?.position ?: 0)
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        applyTabSelection(tab?.position ?: 0)
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }
                })
            }
        }
    }

    /**
     * Position 0 is Live Now and any higher position is Channels. Reselecting a tab also rebuilds
     * the grid, without moving focus to the first item.
     */
    private fun applyTabSelection(selectedTabPosition: Int) {
        epgRules.layoutConfig.isChannelsTabSelected = selectedTabPosition > 0
        binding?.recyclerView?.let {
            setupRecyclerView(it, false)
        }
    }

    private fun setupRecyclerView(recyclerView: RecyclerView, shouldFocusFirstElement: Boolean) {
        val context = recyclerView.context
        // A new grid layout manager is set on every rebuild, so a changed column count or scroll
        // setting takes effect.
        recyclerView.setLayoutManager(object : GridLayoutManager(context, epgRules.layoutConfig.columnCount, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically() = epgRules.layoutConfig.isScrollEnabled
        })

        itemDecoration.setGap(epgRules.layoutConfig.itemSpacing)
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            epgRules.layoutConfig.bottomPadding
        )
        recyclerView.itemAnimator = null

        // Columns share the measured width that is left after the gaps between them
        val spacesCount = epgRules.layoutConfig.columnCount - 1
        val totalSpacingSize = epgRules.layoutConfig.itemSpacing * spacesCount
        // For example, a width of 1000px with 3 columns and 20px spacing gives 2 gaps and 40px of
        // spacing, so (1000 - 40) / 3 = 320px per item; integer division drops any remainder.
        val itemWidth = (recyclerView.measuredWidth - totalSpacingSize) / epgRules.layoutConfig.columnCount

        epgRules.layoutConfig.itemWidth = itemWidth

        recyclerView.adapter = EpgOverviewAdapter(bindingContext, networkTimeProvider, epgRules) { channelId, time, scheduleId ->
            pendingFocusId = channelId
            // The stored id is the channel that was just opened, so the grid rebuilt on return can
            // focus it again.
            findNavController().navigate(
                R.id.action_epg_programs,
                EpgChannelFragmentArgs(channelId, time, scheduleId).toBundle(),
                requireContext().createTransitionAnimations()
            )
        }.apply {
            channelSchedules = viewModel.channelSchedules
        }
        if (pendingFocusId.isNotEmpty()) {
            // Posted so the lookup runs after the new adapter's rows are laid out; the index is
            // the channel's position in the key order of channelSchedules, and the id is cleared
            // after a single attempt.
            recyclerView.post {
                val index = viewModel.channelSchedules.keys.indexOfFirst { it.id == pendingFocusId }
                recyclerView.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
                pendingFocusId = ""
            }
        } else if (shouldFocusFirstElement) {
            // On the first build, once a layout pass completes, focus goes to the first focusable
            // view found downward from the list; the listener then removes itself so this happens
            // only once.
            recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    FocusFinder.getInstance().findNextFocus(recyclerView, null, View.FOCUS_DOWN)?.requestFocus()

                    recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }
}
