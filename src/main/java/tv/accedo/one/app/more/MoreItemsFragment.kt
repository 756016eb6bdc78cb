/*
 * Shows a list of "more" entries from the remote config: either the top-level list, or the
 * children of the entry whose id matches the navigation argument. Each emission of the global UI
 * binding context rebuilds the adapter's items. The items are expanded, then filtered against that
 * context (with consent state added), the TV layout flag and the login state. On TV devices, focus
 * is cleared on pause and requested again after a delay on resume; elsewhere the navigation bar is
 * bound with the screen title.
 */
package tv.accedo.one.app.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.navArgs
import app.ui.binding.NavigationBinding
import app.user3.ConfigRepository
import consent.ConsentManagementFactory
import dagger.hilt.android.AndroidEntryPoint
import app.user2.SettingsStore
import app.user2.UserDataStore
import javax.inject.Inject
import more.MoreBaseFragment
import app.more.MoreItemsAdapter
import app.more.MoreItemsFragmentArgs
import tv.accedo.one.app.customview.OneNavigationBar
import tv.accedo.one.app.personalisation.PersonalisationViewModel
import app.binding.createDictionary
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.components.NavBar
import tv.accedo.one.core.model.config.MoreItem
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import app.util.toRootDictionary
import app.util.clearRootFocus
import app.util.expandSubscriptionItems
import app.util.filterMoreItems
import app.util.findMoreItem
import app.util.hasEnabledAccounts
import app.util.isTvDevice

@AndroidEntryPoint(MoreBaseFragment::class)
class MoreItemsFragment : Hilt_MoreItemsFragment() {

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var preferencesDataStore: SettingsStore

    @Inject
    lateinit var userDataStore: UserDataStore

    @Inject
    lateinit var consentManagementFactory: ConsentManagementFactory

    /** Lazily created consent management plugin from factory. */
    private val consentManagement: ConsentManagementPlugin? by lazy {
        // Created on first use inside the observer; if it is null, a null consent payload is
        // passed to withElement.
        consentManagementFactory.createPlugin()
    }

    private val personalisationViewModel: PersonalisationViewModel by activityViewModels()

    /**
     * Despite its name, this holds the navigation arguments read below: title, internalId,
     * requestFirstFocus and applyPadding.
     */
    private val moreViewModel: MoreItemsFragmentArgs by navArgs()

    /** Tracks whether the fragment was paused. */
    private var wasPaused = false

    /**
     * Non-null only between onCreateView and onDestroyView, so callbacks reach views through safe
     * calls.
     */
    private var binding: NavigationBinding? = null

    fun setOnItemClickListener(value: ((adapter: MoreItemsAdapter, item: MoreItem) -> Unit)?) {
        // Reading adapter builds it on first access, which reads the injected lateinit fields and
        // throws if injection has not run yet.
        adapter.onItemClick = value
    }

    /**
     * Adapter for the items; flagged as root when this fragment is tagged "root".
     * */
    val adapter by lazy {
        // The tag is read once, when the adapter is first built, so isRoot does not follow later
        // tag changes.
        MoreItemsAdapter(
            configRepository,
            preferencesDataStore,
            personalisationViewModel,
            isRoot = tag == "root",
        )
    }

    private val isTvLayout by lazy {
        configRepository.getS3Config().hasEnabledAccounts()
    }

    private fun configureNavBar(): OneNavigationBar? = binding?.navigationBar?.apply {
        // Runs again on each uiContext emission on non-TV devices, rebinding the title every time.
        bindContext(viewLifecycleOwner, GlobalBindingContext.withElement(createDictionary("screen", mapOf("title" to moreViewModel.title))))
        setItem(NavBar.NavBarStyle.TVE_LOGO, GlobalBindingContext.current)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = NavigationBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference stops the fragment, which outlives its view, from keeping the
        // destroyed hierarchy.
        binding = null
    }

    override fun onPause() {
        // Once set, it is never reset, so every later resume requests focus.
        wasPaused = true
        if (context.isTvDevice) {
            binding?.moreRecyclerView?.findFocus()?.let { focusedView ->
                focusedView.clearRootFocus()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // This equals wasPaused || requestFirstFocus: the first resume requests focus only when
        // the argument asks for it, and any resume after a pause always does.
        val shouldRequestFocus = when {
            !wasPaused && moreViewModel.requestFirstFocus -> true
            wasPaused -> true
            else -> false
        }
        if (context.isTvDevice && shouldRequestFocus) {
            // The binding is read again inside the runnable, so a view destroyed during the 100 ms
            // delay turns the request into a no-op.
            binding?.moreRecyclerView?.postDelayed({
                binding?.moreRecyclerView?.requestFocus()
            }, 100)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no view was inflated, no setup is done.
        val binding = binding ?: return
        // On TV disable overscroll, elsewhere set up the navigation bar.
        if (context.isTvDevice) {
            binding.moreRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        } else {
            configureNavBar()
        }
        // Set up RecyclerView.
        binding.moreRecyclerView.apply {
            setHasFixedSize(true)
            adapter = this@MoreItemsFragment.adapter

            if (!moreViewModel.applyPadding) {
                // Removes all padding from the layout when the argument turns it off.
                setPadding(0, 0, 0, 0)
            }
        }
        // Tied to the view lifecycle, so emissions stop at onDestroyView and start again with a
        // new view.
        GlobalBindingContext.uiContext.observe(viewLifecycleOwner) { context ->

            // Get items from config.
            val config = configRepository.getS3Config().more.let { items ->
                if (moreViewModel.internalId == "") {
                    items
                } else {
                    // An empty internalId selects the top-level list; an id with no match gives
                    // null, which the elvis below turns into an empty list.
                    items.findMoreItem(moreViewModel.internalId)?.items
                }
            } ?: emptyList()

            // Build consent payload from the current consent state.
            val consentPayload = consentManagement?.consentState?.value?.toRootDictionary()

            // Add consent payload to binding context.
            val contextWithElements = context.withElement(consentPayload)

            adapter.apply {
                bindingContext = contextWithElements
                // Set before items because the filter reads this.authState to decide isLoggedIn.
                authState = userDataStore.getAuthState()
                items =
                    config.expandSubscriptionItems().filterMoreItems(
                        contextWithElements,
                        isTvLayout,
                        isLoggedIn = (this.authState == AuthState.LOGGED_IN),
                    )
            }
            // This runs on every emission, except on TV, where onViewCreated skipped it too.
            if (!this@MoreItemsFragment.context.isTvDevice) {
                configureNavBar()
            }
        }
    }

}
