/*
 * Runs a settings-style "more" menu inside one fragment. A root list of items goes in the main
 * container, and each chosen item opens as a child screen, a dialog or a dispatched navigation
 * action. Clicks from every MoreItemsFragment child reach handleItemClick through the listener set
 * in onAttachFragment. That method picks a branch by the item's action type and hands screens to
 * showFragment. On TV layouts the root list stays visible and detail screens replace the right
 * container, while other layouts push each screen onto the back stack. An auth-state observer and
 * a preference listener react to logout and language changes.
 */
package tv.accedo.one.app.more

import tv.accedo.one.app.R
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import app.binding.createDictionary
import consent.ConsentManagementFactory
import dagger.hilt.android.AndroidEntryPoint
import app.ui.binding.FragmentPagerBinding
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.extensions.showDeleteUserDialog
import app.extensions.showPersonalisationDialog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.logging.Logger
import more.BaseMoreFragment
import app.more.MoreItemsAdapter
import app.more.MoreItemsFragmentArgs
import app.navigation.NavigationListener
import app.navigation.NavigationListener.Companion.createFragment
import app.user3.ConfigRepository
import app.user3.EpgRepository
import restart.AppRestarter
import tv.accedo.one.app.iap.restore.RestorePurchaseFragment
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OneActionAuthenticate
import tv.accedo.one.core.model.OneActionConsent
import tv.accedo.one.core.model.OneActionDeleteUser
import tv.accedo.one.core.model.OneActionNavigate
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.OneActionRestorePurchase
import tv.accedo.one.core.model.OnePersonalisationPreferenceAction
import tv.accedo.one.core.model.config.MoreItem
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import app.util.toRootDictionary
import app.util.expandSubscriptionItems
import app.util.filterMoreItems
import app.util.getViewThemeColor
import app.util.hasEnabledAccounts
import app.util.isTvLayout
import app.util.popAllBackStack

/**
 * The "more" items screen, to show "more" a subscreen to a row [MoreItem], or the list of all [MoreItem]s configured
 * for the app.
 */
@AndroidEntryPoint(BaseMoreFragment::class)
class MoreFragment : Hilt_MoreFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var epgRepository: EpgRepository

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var userDataStore: UserDataStore

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    @Inject
    lateinit var preferencesDataStore: SettingsStore

    /**
     * Built on first access, after injection has filled consentManagementFactory. It may be null,
     * in which case the consent branch only logs and the binding context gets no consent element.
     */
    val consentManagement: ConsentManagementPlugin? by lazy {
        consentManagementFactory.createPlugin()
    }

    @Inject
    lateinit var consentManagementFactory: ConsentManagementFactory

    /**
     * Lazy because requireContext throws while the fragment is detached, so the first dispatch
     * must happen while it is attached.
     */
    private val navigationHelper: NavigationListener by lazy {
        navigationListenerFactory.create(requireContext(), navController, requestActivityForResult)
    }

    private val navController: NavController by lazy {
        findNavController()
    }

    /**
     * Produces the analytics context for a screen: a "screen" element of type "more" whose title
     * is tr(screenTitleKey) with "More" as fallback, plus the current consent state when the
     * plugin exists. For example, bindingContextFactory("settings.more") yields the title
     * translated from that key.
     */
    val bindingContextFactory: (String) -> BindingContext = { screenTitleKey: String ->
        GlobalBindingContext.current.run {
            withElement(createDictionary("screen", mapOf(
                "type" to "more",
                "title" to tr(screenTitleKey, "More")
            )))
                .withElement(
                    consentManagement?.consentState?.value?.toRootDictionary()
                )
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
     */
    var binding: FragmentPagerBinding? = null

    /**
     * The last auth state the observer saw. It starts as LOGGED_OUT, so a first emission of
     * LOGGED_OUT never triggers the back-stack clear in onViewCreated.
     */
    var authState: AuthState = AuthState.LOGGED_OUT

    val authStateLiveData: LiveData<AuthState> by lazy {
        userDataStore.authStateFlow.asLiveData()
    }

    /**
     * Null when no fragment tagged "root" is attached or when that fragment is not a
     * MoreItemsFragment.
     */
    val rootAdapter: MoreItemsAdapter? get() {
        val rootFragment = childFragmentManager.findFragmentByTag("root")
        return (rootFragment as? MoreItemsFragment)?.adapter
    }

    fun trackItemView(data: MoreItem) {
        analytics.track("screen.view", bindingContextFactory(data.title))
    }

    /**
     * Places a child screen for an item. The TV two-pane layout fades it into the right pane, and
     * other layouts slide it over the main container.
     */
    fun showFragment(fragment: Fragment, parentTag: String?, data: MoreItem) {
        childFragmentManager
            .beginTransaction()
            .run {
                if (context.isTvLayout()) {
                    setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                    )
                    // A screen opened from the root list is not recorded on TV, so only screens
                    // opened from inside the right pane can be popped with back.
                    if (parentTag != "root") {
                        addToBackStack(null)
                    }
                    // Highlights the clicked item in the root list so the left pane matches the
                    // right pane.
                    rootAdapter?.setSelectedItem(data)
                    replace(R.id.right_container, fragment)
                } else {
                    setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right,
                    )
                    addToBackStack(null)
                    replace(R.id.container, fragment)
                }
            }
            .commit()
    }

    fun handleItemClick(
        adapter: MoreItemsAdapter?,
        data: MoreItem,
        parentTag: String?,
        requestFirstFocus: Boolean = true,
    ) {
        val uiAction = data.action
        // Each root selection starts from an empty stack, so nested screens from an earlier
        // selection do not pile up behind the new one.
        if (parentTag == "root") {
            //make sure back stack is clear before we start trying to navigate
            childFragmentManager.popAllBackStack()
        }

        when {
            // Downloads are handed to the navigation listener without tracking
            uiAction is OneActionNavigateInternal && uiAction.parameters.destination == "DOWNLOADS" -> {
                navigationHelper.dispatch(uiAction)
            }
            // Handle internal navigation at this level
            uiAction is OneActionNavigatePage || uiAction is OneActionNavigateInternal -> {

                // When createFragment returns null, the click is dropped with no tracking and no
                // screen shown.
                val fragment = (uiAction as OneActionNavigate).createFragment(
                    context = requireContext(),
                    navController = navController,
                    configRepository = configRepository,
                    epgRepository = epgRepository,
                ) ?: return

                trackItemView(data)
                showFragment(fragment, parentTag, data)
            }

            uiAction is OneActionConsent -> {
                // Marks the item as waiting before showing the consent screen and clears the mark
                // afterwards, including when no plugin is available.
                lifecycleScope.launch(Dispatchers.Main) {
                    adapter?.setWaiting(data)
                    if (consentManagement != null) {
                        consentManagement?.displayConsentScreen(requireActivity())
                    } else {
                        Logger.log("Consent management not available.")
                    }
                    adapter?.setWaiting(data, false)
                }
            }

            uiAction is OnePersonalisationPreferenceAction -> {
                activity?.showPersonalisationDialog(PersonalisationDialogFragment.UiMode.STANDALONE)
            }

            uiAction is OneActionDeleteUser -> {
                activity?.showDeleteUserDialog()
            }

            uiAction is OneActionRestorePurchase -> {
                RestorePurchaseFragment().show(requireActivity().supportFragmentManager, null)
            }

            // If the action is null, but we have sub-items, handle "sub-more"
            uiAction == null -> {
                // An item with neither an action nor sub-items does nothing.
                if (data.items.isEmpty()) {
                    return
                }

                // requestFirstFocus is false only when the TV auto-open in onViewCreated triggers
                // this. Normal clicks use the default true.
                val fragmentArgs = MoreItemsFragmentArgs(
                    title = data.title,
                    internalId = data.internalId,
                    requestFirstFocus = requestFirstFocus,
                )

                val fragment = MoreItemsFragment()
                    .apply {
                        arguments = fragmentArgs.toBundle()
                    }

                trackItemView(data)

                showFragment(fragment, parentTag, data)
            }

            else -> {
                // Covers any remaining non-null action. The action is tracked before dispatch,
                // unlike the DOWNLOADS case.
                trackItemView(data)
                // All other actions are dispatched to the navigation listener.
                navigationHelper.dispatch(uiAction)
            }
        }
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is MoreItemsFragment) {
            // Passes the child's own tag, so clicks coming from the list tagged "root" are
            // recognised as root clicks in handleItemClick.
            childFragment.setOnItemClickListener { adapter, item ->
                handleItemClick(adapter, item, childFragment.tag)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FragmentPagerBinding.inflate(inflater, container, false).also {
            binding = it
        }.root.apply {
            setBackgroundColor(this.getViewThemeColor(R.color.page_background))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration at the end of onViewCreated, so a recreated view never
        // leaves a second listener registered.
        preferencesDataStore.settingsPrefs.unregisterOnSharedPreferenceChangeListener(this)
        binding = null
    }

    /**
     * Tracks the menu itself on every resume, so returning to it counts as a new view.
     */
    override fun onResume() {
        super.onResume()

        // For tracking purposes
        analytics.track("screen.view", bindingContextFactory("settings.more"))
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // When the preferred language changes, restart the app.
        if ("user_preferred_language" == key) {
            // Waits 500 ms after the change. It then skips the restart if the fragment has been
            // detached, otherwise it starts the restart intent and terminates the process with
            // exit code 0. Nothing is scheduled if the view is already gone.
            view?.postDelayed({
                if (context == null || !isAdded) return@postDelayed

                startActivity(AppRestarter.createRestartIntent(requireContext()))
                Runtime.getRuntime().exit(0)
            }, 500)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The root list is added only when none exists. After recreation the restored child is
        // reused instead of getting a duplicate.
        if (childFragmentManager.findFragmentByTag("root") == null) {
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.container,
                    MoreItemsFragment::class.java,
                    MoreItemsFragmentArgs(
                        title = "settings.more",
                        applyPadding = false,
                        requestFirstFocus = true,
                    ).toBundle(),
                    "root"
                )
                .commit()
        }

        authStateLiveData.observe(viewLifecycleOwner) {
            // Clears the child back stack only on a LOGGED_IN to LOGGED_OUT transition. On TV this
            // also requires this fragment's own tag, not a child's, to be "root".
            if (authState == AuthState.LOGGED_IN && it == AuthState.LOGGED_OUT &&
                (!context.isTvLayout() || tag == "root")) {
                // user logged out from the account page, we will clear the back stack
                childFragmentManager.popAllBackStack()
            }

            // Updated before the TV branch so isLoggedIn below reads the new state.
            authState = it

            if (!context.isTvLayout()) {
                return@observe
            }

            // In the two-pane layout, open the first item that has an action or sub-items
            val hasEnabledAccounts = configRepository.getS3Config().hasEnabledAccounts()

            val isLoggedIn = authState == AuthState.LOGGED_IN
            val items = configRepository.getS3Config().more.expandSubscriptionItems()
            // Because && binds tighter than ||, an item qualifies when it has a non-authenticate
            // action or when it has sub-items. An item with an authenticate action and two
            // sub-items still qualifies; one with only an authenticate action does not.
            val data = items.filterMoreItems(bindingContextFactory("settings.more"), hasEnabledAccounts, isLoggedIn).find { item ->
                item.action != null && item.action !is OneActionAuthenticate || item.items.isNotEmpty()
            }
            data?.let {
                // Passing "root" clears the back stack first and keeps the opened screen off it,
                // as a user click on the root list would. Focus stays where it is because
                // requestFirstFocus is false.
                handleItemClick(rootAdapter, data, "root", requestFirstFocus = false)
            }
        }

        // Registered last, once the root list and observer are set up. Unregistered in
        // onDestroyView.
        preferencesDataStore.settingsPrefs.registerOnSharedPreferenceChangeListener(this)
    }
}
