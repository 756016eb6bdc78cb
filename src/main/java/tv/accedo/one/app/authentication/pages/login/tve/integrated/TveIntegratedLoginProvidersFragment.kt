/*
 * Shows a searchable list of TV providers for signing in, and lets the user switch between a
 * promoted view and a full list. The view model drives the screen through two LiveData streams.
 * Mode changes swap the list decoration, the button label and the search field. State changes
 * switch between loading, list, error and logged-in handling. Click handling and dialog wiring are
 * set up in onCreate, before any view exists; onViewCreated styles the views, observes both
 * streams and then asks for providers. Tapping a provider opens a custom tab screen or a web view
 * screen, passing the provider id.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import dagger.hilt.android.AndroidEntryPoint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.extensions.finishIfNavigationEmpty
import app.extensions.showResourceErrorDialog
import app.login2.BaseLoginFragment
import app.login2.TveIntegratedLoginTabsFragmentArgs
import app.login2.TveIntegratedLoginWebViewFragmentArgs
import app.navigation.createTransitionAnimations
import app.ui.binding.SearchResultsBinding
import app.user3.ConfigRepository
import app.util.getColorWithOpacity
import app.util.getViewThemeColor
import app.util.hasCustomTabsSupport
import tv.accedo.one.app.dialogs.OneDialogFragment
import dynamicui.components.GridSpacingDecoration
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import ui.style.animateTranslationY
import ui.style.applyDesign
import ui.style.applySearchStyle
import ui.style.fadeIn
import ui.style.hideKeyboard

@AndroidEntryPoint(BaseLoginFragment::class)
class TveIntegratedLoginProvidersFragment : Hilt_TveIntegratedLoginProvidersFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so every use goes through a null check and
     * updates arriving without a view do nothing.
     */
    private var binding: SearchResultsBinding? = null

    private val viewModel: TveIntegratedLoginProvidersViewModel by viewModels()

    /**
     * Spacing used only in PROMOTED mode; one lazy instance is kept so the same object can be
     * passed to removeItemDecoration later.
     */
    private val itemDecoration by lazy {
        GridSpacingDecoration(
            requireContext().resources.getDimensionPixelSize(R.dimen.gap_standard),
            1
        )
    }
    /**
     * Divider used only in ALL mode, tinted with text_primary at 20% opacity; if the drawable is
     * missing, the default divider drawable stays.
     */
    private val divider by lazy {
        DividerItemDecoration(requireContext(), androidx.recyclerview.widget.LinearLayoutManager.VERTICAL).apply {
            ContextCompat.getDrawable(requireContext(), R.drawable.divider)?.let {
                it.setTint(requireContext().getColorWithOpacity(R.color.text_primary, 0.2f))
                setDrawable(it)
            }
        }
    }
    /**
     * Lives as long as the fragment, not the view, so the query, mode and providers it holds
     * survive view recreation.
     */
    private val adapter by lazy {
        MvpdAdapter()
    }

    @Inject
    lateinit var configRepository: ConfigRepository

    /**
     * Distance in pixels the headline slides during a mode change: it starts below its place in
     * PROMOTED mode and above it in ALL mode.
     */
    private val itemSpacing by lazy {
        requireContext().resources.getDimensionPixelSize(R.dimen.gap_large).toFloat()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each OneDialogFragment passed to this callback gets a dismiss listener, so dismissing
        // it calls finishIfNavigationEmpty. This is set up in onCreate, before any state is
        // observed.
        childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is OneDialogFragment) {
                fragment.setDismissListener {
                    finishIfNavigationEmpty()
                }
            }
        }
        // The destination depends on custom tabs support: the web view screen without it, the
        // custom tabs screen with it; both get mvpd.id and the same transitions.
        adapter.setOnItemClickListener { mvpd ->
            if (!requireContext().hasCustomTabsSupport()) {
                findNavController().navigate(
                    R.id.webViewLoginFragment, TveIntegratedLoginWebViewFragmentArgs(mvpd.id).toBundle(), requireContext().createTransitionAnimations()
                )
            } else {
                findNavController().navigate(
                    R.id.customTabsFragment, TveIntegratedLoginTabsFragmentArgs(mvpd.id).toBundle(), requireContext().createTransitionAnimations()
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SearchResultsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter outlives the view, so it is detached from the RecyclerView before the
        // binding is dropped.
        binding?.pagerView?.adapter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.navBar?.bindTitle(viewLifecycleOwner, GlobalBindingContext.translate("login.tve.loginWithProvider"))
        binding?.text?.apply {
            text = GlobalBindingContext.translate("login.tve.selectYourProvider")
            setTextColor(getViewThemeColor(R.color.gray_3))
        }
        binding?.edit?.let {
            it.applySearchStyle()
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Every keystroke pushes the whole current text into adapter.query; any filtering
                // happens inside the adapter.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    adapter.query = s.toString()
                }
            })
            it.hint = GlobalBindingContext.translate("login.tve.searchProviders")
        }
        binding?.loading?.applyColors(false)
        binding?.pagerView?.run {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = this@TveIntegratedLoginProvidersFragment.adapter
            setHasFixedSize(true)
        }
        binding?.button?.let {
            it.applyDesign(ButtonComponent.Design.PRIMARY)
        }

        // Both observers are tied to viewLifecycleOwner, so they stop with the view and are added
        // again when a new view is created.
        viewModel.mode.observe(viewLifecycleOwner) { mode ->
            updateMode(mode)
        }
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateState(state)
        }
        // Runs on every view creation, including when the view is rebuilt after returning to this
        // screen.
        viewModel.loadProviders()
    }

    private fun updateMode(mode: TveIntegratedLoginProvidersViewModel.Mode) {
        binding?.apply {
            // Compared before adapter.mode is overwritten below: with the adapter in PROMOTED, an
            // ALL emission gives true, and a second ALL gives false. Only a real change plays the
            // animations.
            val forceRefresh = mode != adapter.mode
            // Every mode emission clears the search, both in the field and in the adapter, even
            // when the mode did not change.
            edit.run {
                setText("")
            }
            adapter.run {
                query = ""
                this.mode = mode
            }
            when (mode) {
                TveIntegratedLoginProvidersViewModel.Mode.PROMOTED -> {
                    edit.visibility = View.GONE
                    pagerView.removeItemDecoration(divider)
                    pagerView.addItemDecoration(itemDecoration)
                    button.run {
                        text = GlobalBindingContext.translate("login.tve.buttonFullList")
                        // The current mode is passed to toggleMode so the view model picks the
                        // next one; the list then jumps back to the top.
                        setOnClickListener {
                            viewModel.toggleMode(mode)
                            pagerView.scrollToPosition(0)
                        }
                    }
                    // The search field is hidden in this mode, so the keyboard is closed as well.
                    view?.hideKeyboard()
                    if (forceRefresh) {
                        text.animateTranslationY(from = itemSpacing, to = 0f, duration = 250)
                        pagerView.fadeIn(startDelay = 150)
                    }
                }

                TveIntegratedLoginProvidersViewModel.Mode.ALL -> {
                    edit.visibility = View.VISIBLE
                    pagerView.removeItemDecoration(itemDecoration)
                    pagerView.addItemDecoration(divider)
                    button.run {
                        text = GlobalBindingContext.translate("login.tve.buttonPromotedList")
                        setOnClickListener {
                            viewModel.toggleMode(mode)
                            pagerView.scrollToPosition(0)
                        }
                    }
                    if (forceRefresh) {
                        // The negative start offset slides the headline down from above, the
                        // reverse of the PROMOTED animation; the search field fades in before the
                        // list.
                        text.animateTranslationY(from = -itemSpacing, to = 0f, duration = 250)
                        edit.fadeIn(startDelay = 150)
                        pagerView.fadeIn(startDelay = 250)
                    }
                }

                else -> Unit
            }
        }
    }

    private fun updateState(state: TveIntegratedLoginProvidersViewModel.State) {
        when {
            // Without a view there is nothing to update, so the state is dropped.
            binding == null -> return

            state is TveIntegratedLoginProvidersViewModel.State.Loading -> {
                binding?.apply {
                    text.visibility = View.GONE
                    loading.visibility = View.VISIBLE
                    pagerView.visibility = View.GONE
                    button.visibility = View.GONE
                }
            }

            state is TveIntegratedLoginProvidersViewModel.State.LoggedIn -> {
                // The personalisation dialog, when due, is shown before navigation is finished.
                lifecycleScope.launch(Dispatchers.Main) {
                    if (viewModel.shouldShowPersonalisation()) {
                        PersonalisationDialogFragment.showPersonalisationDialog(childFragmentManager, PersonalisationDialogFragment.UiMode.SEQUENCE)
                    }
                    finishIfNavigationEmpty()
                }
            }

            state is TveIntegratedLoginProvidersViewModel.State.Loaded -> {
                binding?.apply {
                    text.visibility = View.VISIBLE
                    loading.visibility = View.GONE
                    pagerView.visibility = View.VISIBLE
                    button.visibility = View.VISIBLE
                }
                // Views are shown first, then the providers are handed over; the adapter's current
                // mode and query apply to them.
                adapter.providers = state.providers
            }

            state is TveIntegratedLoginProvidersViewModel.State.Error -> {
                binding?.apply {
                    // Unlike Loading, the nav bar is hidden too, leaving only the error dialog
                    // raised on the activity.
                    navBar.visibility = View.GONE
                    text.visibility = View.GONE
                    loading.visibility = View.GONE
                    pagerView.visibility = View.GONE
                    button.visibility = View.GONE
                }
                requireActivity().showResourceErrorDialog(configRepository, state.error)
            }
        }
    }
}
