/*
 * Builds the app's navigation menu from the configured menus and keeps one navigation-graph
 * fragment per destination item in a single container, tagged with the item's key. setupNavigation
 * turns visible menu entries (or a lone unauthenticated-home page) into NavigationItems and fills
 * the NavigationView. When not restoring, it also adds or removes fragments, showing the selected
 * one and hiding the rest. It publishes the selected item, its NavController and the current
 * destination id through LiveData. ItemSelectionListener handles taps by switching fragments in a
 * back-stack entry named after the first item's key, and a back-stack listener re-selects the
 * first item once that entry is popped. restoreState has to run before setupNavigation for a saved
 * selection to take effect; saveState records the current selection.
 */
package tv.accedo.one.app.navigation.views

import activity.ActivityResultAware
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.binding.ConditionEvaluator
import app.util.getActivity
import utils.getDeviceCategory
import app.util.getMenuListForFormFactor
import app.util.getPrimaryMenu
import app.util.getSecondaryMenu
import app.util.hasTveAccount
import app.util.isTablet
import app.util.popAllBackStack
import app.util.stringToColor
import app.logging.Logger
import app.navigation.NavigationItem
import app.navigation.NavigationListener
import app.navigation.applyTransitionAnimations
import app.navigation.findById
import app.navigation.hasBackStackEntry
import app.navigation.isHomeItem
import app.navigation.isUnauthenticatedHome
import app.user3.ConfigRepository
import app.user3.EpgRepository
import javax.inject.Inject
import tv.accedo.one.app.bootstrap.BootstrapViewModel
import tv.accedo.one.app.page.PageFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionNavigate
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.OneActionUnknown
import tv.accedo.one.core.model.config.MenuItem

/**
 * Holds the current item list and selection state; the nested ItemSelectionListener writes the
 * private MutableLiveData fields and firstItem/isOnFirstFragment directly, so both sides must keep
 * them consistent.
 */
class NavigationController @Inject constructor(
    private val application: Application,
    private val configRepository: ConfigRepository,
    private val epgRepository: EpgRepository,
    private val navigationListenerFactory: NavigationListener.Factory,
) {

    companion object {
        private const val STATE_SELECTED_NAVIGATION_ITEM_ID = "state_selected_navigation_item_id"
        /**
         * Alias looked up in the config's pages map to find the page id of the unauthenticated
         * home.
         */
        private const val PAGE_ALIAS_UNAUTHENTICATED_HOME = "UNAUTHENTICATED_HOMEPAGE"
    }

    /**
     * Replaced wholesale at the end of each setupNavigation; before that, it still holds the
     * previous set, which is how fragments of vanished items are found and removed.
     */
    private val navigationItems: MutableList<NavigationItem> = mutableListOf()

    /**
     * A cast, not a copy, so it reflects the later clear/addAll on navigationItems.
     */
    val navigationItemsView = navigationItems as List<NavigationItem>

    private val mutableSelectedItem = MutableLiveData<NavigationItem?>()

    val selectedItemLiveData = mutableSelectedItem as LiveData<NavigationItem?>

    private val mutableNavController = MutableLiveData<NavController?>()

    val navControllerLiveData = mutableNavController as LiveData<NavController?>

    private val mutableDestinationId = MutableLiveData<Int?>()

    val destinationIdLiveData = mutableDestinationId as LiveData<Int?>

    /**
     * True while the selected item's key equals firstItem's key; the back-stack listener checks it
     * so it only resets the selection once.
     */
    private var isOnFirstFragment = false

    /**
     * A single shared instance, so the same listener can be removed before being added, avoiding
     * duplicate registrations on repeated setups.
     */
    private val destinationChangedListener =
        NavController.OnDestinationChangedListener { _, destination, _ ->
            mutableDestinationId.value = destination.id
        }

    /**
     * First of the current valid items; its key names the back-stack entry used when switching to
     * any other item.
     */
    private var firstItem: NavigationItem? = null

    /**
     * Kept so a later setupNavigation can unregister the previous back-stack listener before
     * installing a new one.
     */
    private var fragmentCallbacks: FragmentManager.OnBackStackChangedListener? = null

    /**
     * -1 means no restored selection; set by restoreState, read once by setupNavigation and then
     * reset to -1.
     */
    private var selectedItemId = -1

    fun findNavHostFragment(
        fragmentManager: FragmentManager,
        navigationItem: NavigationItem?,
    ): NavHostFragment? {
        // Fragments are tagged with the item's key; a fragment with that tag that is not a
        // NavHostFragment yields null.
        return fragmentManager.findFragmentByTag(navigationItem?.key) as? NavHostFragment
    }

    /** The selected navigation item (as BootstrapActivity names it). */
    fun currentItem(): LiveData<NavigationItem?> = selectedItemLiveData

    fun navController(): LiveData<NavController?> = navControllerLiveData

    fun findFragment(fragmentManager: FragmentManager, navigationItem: NavigationItem?): NavHostFragment? =
        findNavHostFragment(fragmentManager, navigationItem)

    fun findNavHostFragment(fragmentManager: FragmentManager, menuItem: MenuItem): NavHostFragment? =
        findMenuItemNavHostFragment(fragmentManager, menuItem)

    fun setup(
        bootstrapViewModel: BootstrapViewModel,
        oneNavigationView: NavigationView,
        fragmentManager: FragmentManager,
        containerViewId: Int,
        navHostGraphId: Int,
    ) = setupNavigation(bootstrapViewModel, oneNavigationView, fragmentManager, containerViewId, navHostGraphId)

    fun findMenuItemNavHostFragment(
        fragmentManager: FragmentManager,
        menuItem: MenuItem,
    ): NavHostFragment? {
        // Menu ids go through stringToColor to match NavigationItem ids; returns null when no
        // current item matches the menu item.
        val key = navigationItems.firstOrNull { it.id == menuItem.id.stringToColor() }?.key ?: return null
        return fragmentManager.findFragmentByTag(key) as? NavHostFragment
    }

    private fun performAction(
        context: Context,
        factory: NavigationListener.Factory?,
        navController: NavController?,
        action: OneAction?,
    ) {
        // Missing controller or action makes this a silent no-op.
        if (navController == null || action == null) return
        val activity = context.getActivity()
        // Navigation needs the hosting activity to implement ActivityResultAware; otherwise it
        // logs an error and does nothing.
        val requestActivityForResult =
            (activity as? ActivityResultAware)?.requestActivityForResult ?: kotlin.run {
                Logger.error("Caller is not ActivityResultAware, navigation failed.")
                return
            }
        val listener = factory?.create(context, navController, requestActivityForResult)
        if (listener != null) {
            listener.dispatch(action)
        }
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle gives -1; a bundle without the key gives Bundle.getInt's default of 0.
        selectedItemId = savedInstanceState?.getInt(STATE_SELECTED_NAVIGATION_ITEM_ID) ?: -1
        Logger.info("Restored selected navigation item ID: $selectedItemId")
    }

    fun saveState(outState: Bundle) {
        // Writes -1 when nothing is selected, which setupNavigation reads as "no restore".
        outState.putInt(
            STATE_SELECTED_NAVIGATION_ITEM_ID,
            selectedItemLiveData.value?.id ?: -1,
        )
        Logger.info("Saved selected navigation item ID: ${this@NavigationController.selectedItemLiveData.value?.id}")
    }

    fun setupNavigation(
        bootstrapViewModel: BootstrapViewModel,
        oneNavigationView: NavigationView,
        fragmentManager: FragmentManager,
        containerViewId: Int,
        navHostGraphId: Int,
    ) {
        val context = oneNavigationView.getContext()

        // The menu set is chosen for the device category of the navigation view's context.
        val menu = configRepository.getMenu().getMenuListForFormFactor(context.getDeviceCategory())
        val primaryMenu = menu.getPrimaryMenu()?.items ?: emptyList()
        val secondaryMenu = menu.getSecondaryMenu()?.items ?: emptyList()
        // The logo entry exists only when hasTveAccount() is true for the config from
        // getS3Config().
        val tvLogoMenu =
            (if (configRepository.getS3Config().hasTveAccount()) listOf(MenuItem.TVE_LOGO) else emptyList())

        // Items without a visibility condition are kept; an item is dropped only when evaluating
        // its condition against the global binding context returns false.
        val primaryMenuItems = primaryMenu
            .filter {
                it.visibility?.let { visibility ->
                    ConditionEvaluator.evaluateConditionSafely(visibility, GlobalBindingContext.current, true)
                } != false
            }
        
        val secondaryMenuItems  = secondaryMenu
            .filter {
                it.visibility?.let { visibility ->
                    ConditionEvaluator.evaluateConditionSafely(visibility, GlobalBindingContext.current, true)
                } != false
            }

        val tvLogoMenuItem = tvLogoMenu
            .filter {
                it.visibility?.let { visibility ->
                    ConditionEvaluator.evaluateConditionSafely(visibility, GlobalBindingContext.current, true)
                } != false
            }

        // One-element list with a page action for the unauthenticated home; its page id comes from
        // the config's pages map under the alias, or an empty string when absent.
        val unauthenticatedHomeAction = listOf(
            OneActionNavigatePage.instance(
                pageId = configRepository.getConfig().pages[PAGE_ALIAS_UNAUTHENTICATED_HOME] as String? ?: "",
                pageAlias = PAGE_ALIAS_UNAUTHENTICATED_HOME,
            )
        )
        val unauthenticatedHomeNaviItem = unauthenticatedHomeAction
            .map { it.pageToNavigationItem() }

        // On tablets, order is primary, then logo, then secondary, and only primary items are
        // flagged primary; on other devices primary and secondary are both flagged primary and the
        // logo entry is left out.
        val menuNavigationItems = if (context.isTablet) {
            primaryMenuItems
                .map { it.menuItemToNavigationItem(
                    isPrimary = true,
                ) } + tvLogoMenuItem.map { it.menuItemToNavigationItem(
                    isPrimary = false,
                ) } +
                    secondaryMenuItems.map {
                        it.menuItemToNavigationItem(
                            isPrimary = false,
                        )
                    }
        } else {
            primaryMenuItems
                .map { it.menuItemToNavigationItem(true) } +
                secondaryMenuItems.map { it.menuItemToNavigationItem(true) }
        }

        // restore is true only when restoreState left an id other than -1.
        val restore = selectedItemId != -1
        val restoredUnauthenticatedItem = unauthenticatedHomeNaviItem.firstOrNull { it.id == selectedItemId }
        val restoredMenuItem = menuNavigationItems.firstOrNull { it.id == selectedItemId }

        // A match against the unauthenticated-home item takes precedence over a menu item with the
        // same id.
        val selectedNavItem = restoredUnauthenticatedItem ?: restoredMenuItem
        if (selectedNavItem != null) {
            Logger.debug("Restored navigation item: $selectedNavItem")
        }

        // The unauthenticated-home list is used when the restored id belongs to it, or on a fresh
        // setup while the bootstrap view model is ready and localized; otherwise the menu items
        // are used, e.g. a restored id of a menu item picks the menu list.
        val validItems = if ((restore && restoredUnauthenticatedItem != null) ||
            (!restore && bootstrapViewModel.isReady() && bootstrapViewModel.isLocalized())
        ) {
            unauthenticatedHomeNaviItem
        } else {
            menuNavigationItems
        }

        // Captured before firstItem is replaced so the pop below can clear the back-stack entry
        // named by the previous layout's first item.
        val previousFirstItemKey = firstItem?.key
        firstItem = validItems.firstOrNull()

        // A restored id is used as-is, even if it is not among validItems; otherwise the order is
        // unauthenticated home, home item, first primary item, then -1.
        val selectedHomePageId = if (restore) {
            selectedItemId
        } else {
            validItems.firstOrNull { it.isUnauthenticatedHome(configRepository) }?.id
                ?: validItems.firstOrNull { it.isHomeItem(configRepository) }?.id
                ?: validItems.firstOrNull { it.isPrimaryMenuItem }?.id
                ?: -1
        }

        Logger.debug("Navigation item ID to be selected: $selectedHomePageId, restored selected id was = $selectedItemId")

        // Consumes the restored id so a later setupNavigation call starts fresh instead of
        // restoring again.
        selectedItemId = -1

        // The listener is detached while the items are rebuilt and the selection set, so those
        // changes do not reach the old ItemSelectionListener.
        oneNavigationView.setListener(null)
        oneNavigationView.clearItems()
        validItems.filter { it.hasMenuItem }.forEach { navigationItem ->
            navigationItem.menuItem?.let {
                if (navigationItem.isPrimaryMenuItem) {
                    oneNavigationView.insertItem(navigationItem.id, it)
                } else {
                    oneNavigationView.addItem(navigationItem.id, it)
                }
            }
        }
        oneNavigationView.setSelectedItemId(selectedHomePageId)
        Logger.debug("Menu items added to $oneNavigationView.")

        // Only a fresh setup touches fragments; on restore the FragmentManager has already
        // recreated them and their back stack.
        if (!restore) {
            // Pops inclusively up to the entry named by the first item's key, undoing any item
            // switch made through ItemSelectionListener.
            fragmentManager.popBackStack(
                previousFirstItemKey ?: firstItem?.key,
                FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )

            val transaction = fragmentManager.beginTransaction()

            // Remove current fragments which are not navigation items anymore.
            val oldFragments = navigationItems.filter { it.hasDestination }
            // Previous items whose id is no longer valid lose the destination listener and their
            // fragment is removed.
            val unusedFragments = oldFragments.filter { oldNavigationItem ->
                validItems.none { it.id == oldNavigationItem.id }
            }

            unusedFragments
                .forEach { unusedNavigationItem ->
                    (fragmentManager.findFragmentByTag(unusedNavigationItem.key)
                            as? NavGraphFragment?)?.let { navGraphFragment ->
                            Logger.warning("Remove fragment: ${unusedNavigationItem.key}")
                            navGraphFragment.navController.removeOnDestinationChangedListener(
                                destinationChangedListener,
                            )
                            transaction.remove(navGraphFragment)
                        }
                    }

            // Add the missing fragments, show the selected one and hide the others.
            validItems
                .filter { it.hasDestination }
                .forEach { navigationItem ->
                    val existingFragment =
                        fragmentManager.findFragmentByTag(navigationItem.key) as? NavGraphFragment
                    // An existing fragment with the item's tag is reused; otherwise one is created
                    // from the graph id and the item's destination and arguments.
                    val navGraphFragment =
                        existingFragment
                            ?: NavGraphFragment.newInstance(
                                navHostGraphId,
                                navigationItem.destinationId,
                                navigationItem.destinationArgs,
                            )

                    val isNew = existingFragment == null
                    val isSelected = navigationItem.id == selectedHomePageId
                    if (isNew) {
                        transaction.add(
                            containerViewId,
                            navGraphFragment,
                            navigationItem.key,
                        )
                    }
                    // The selected fragment is attached if it already existed, shown, and made the
                    // primary navigation fragment; every other one is hidden.
                    if (isSelected) {
                        if (!isNew) {
                            transaction.attach(navGraphFragment)
                        }
                        transaction.show(navGraphFragment)
                        transaction.setPrimaryNavigationFragment(navGraphFragment)
                    } else {
                        transaction.hide(navGraphFragment)
                    }
                }

            transaction.commit()

            // Runs the commit now so the lookups below find the new fragments and their
            // NavControllers.
            fragmentManager.executePendingTransactions()
            Logger.debug("Fragments are installed.")
        } else {
            Logger.debug("Fragment install skipped as Fragment navigation and backstack has been restored.")
        }

        // Removing before adding leaves exactly one registration per NavController across repeated
        // setups, including restored fragments.
        validItems.filter { it.hasDestination }.also {
            // Ensure the destinationChangedListener is only added once.
            it
                .mapNotNull { navigationItem ->
                    fragmentManager.findFragmentByTag(navigationItem.key) as? NavGraphFragment
                }
                .forEach { navGraphFragment ->
                    navGraphFragment.navController.removeOnDestinationChangedListener(
                        destinationChangedListener,
                    )
                    navGraphFragment.navController.addOnDestinationChangedListener(
                        destinationChangedListener,
                    )
                }
        }

        Logger.debug("Destination changes listener is installed on NavHostFragment.")

        // Replaced only after fragment changes, since the removal step above needed the previous
        // list.
        navigationItems.clear()
        navigationItems.addAll(validItems)

        // The NavController and destination LiveData change only if the selected item's fragment
        // is found; the selected item is published either way.
        val selectedItem = validItems.findById(selectedHomePageId)
        findNavHostFragment(fragmentManager, selectedItem)?.let { navHostFragment ->
            mutableDestinationId.value = navHostFragment.navController.currentDestination?.id
            mutableNavController.value = navHostFragment.navController
        }

        mutableSelectedItem.value = selectedItem

        isOnFirstFragment = selectedItemLiveData.value?.key == firstItem?.key
        Logger.debug("First navigation item: $firstItem")
        Logger.debug("Selected navigation item: ${selectedItemLiveData.value}")
        Logger.debug("Is on first fragment = $isOnFirstFragment")

        // The new listener captures this call's validItems, so taps resolve only against the
        // current items.
        oneNavigationView.setListener(
            ItemSelectionListener(
                fragmentManager,
                validItems,
                this@NavigationController,
                context,
                oneNavigationView,
            ),
        )

        // Drops the listener from a previous setup so only one back-stack listener is active.
        fragmentCallbacks?.let {
            fragmentManager.removeOnBackStackChangedListener(it)
        }
        // When the first item's back-stack entry is gone and the first item is not already shown
        // (e.g. the user was on item B and pressed back), it re-selects the first item in the view
        // (id -1 if it has no menu entry) and publishes it; then a NavController with no current
        // destination is sent to its graph.
        FragmentManager.OnBackStackChangedListener {
            val firstItemKey = firstItem?.key ?: return@OnBackStackChangedListener
            if (!isOnFirstFragment && !fragmentManager.hasBackStackEntry(firstItemKey)) {
                val firstItemId = if (firstItem?.hasMenuItem == true) {
                    firstItem?.id ?: -1
                } else {
                    -1
                }
                isOnFirstFragment = true
                oneNavigationView.setSelectedItemId(firstItemId)
                mutableSelectedItem.value = firstItem
            }
            navControllerLiveData.value?.run {
                if (currentDestination == null) {
                    navigate(graph.id)
                }
            }
        }.also {
            fragmentManager.addOnBackStackChangedListener(it)
            fragmentCallbacks = it
        }
    }

    /**
     * Resolves the page action to a destination id and arguments; the item id is stringToColor of
     * the page id found under the evaluated alias, falling back to the evaluated pageId. Such
     * items are never primary and carry no menu entry.
     */
    private fun OneActionNavigatePage.pageToNavigationItem() : NavigationItem {
        val destinations = NavigationListener.resolveTarget(
            oneActionNavigate = this,
            application = application,
            navConfig = configRepository,
            epgRepository = epgRepository,
        )
        val pageAlias = GlobalBindingContext.evaluate(parameters.pageAlias)
        val resolvedPageId = configRepository.getConfig().pages[pageAlias] as String? ?: GlobalBindingContext.evaluate(parameters.pageId)

        return NavigationItem(
            id = resolvedPageId.stringToColor(),
            destinationId = destinations?.first ?: 0,
            destinationArgs = destinations?.second,
            action = this,
            isPrimaryMenuItem = false,
        )
    }

    /**
     * Primary items are inserted into the navigation view, the others are added.
     * */
    private fun MenuItem.menuItemToNavigationItem(
        isPrimary: Boolean,
    ): NavigationItem {
        // Only OneActionNavigate actions resolve a destination; any other action gives
        // destinationId 0 and null arguments, and a missing action becomes OneActionUnknown.
        val destinations = (action as? OneActionNavigate)?.let {
            NavigationListener.resolveTarget(
                oneActionNavigate = it,
                application = application,
                navConfig = configRepository,
                epgRepository = epgRepository,
            )
        }

        return NavigationItem(
            id = id.stringToColor(),
            destinationId = destinations?.first ?: 0,
            destinationArgs = destinations?.second,
            action = action ?: OneActionUnknown,
            isPrimaryMenuItem = isPrimary,
            menuItem = this,
        )
    }

    /**
     * Handles selection and reselection in the NavigationView for one setup's item list.
     */
    private class ItemSelectionListener(
        private val fragmentManager: FragmentManager,
        private val items: List<NavigationItem>,
        private val controller: NavigationController,
        private val context: Context,
        private val navigationView: NavigationView,
    ) : NavigationView.SelectionListener {

        /**
         * Uptime of the last accepted selection; rejected taps do not update it.
         */
        private var lastSelectionTime = 0L
        companion object {
            private const val THROTTLE_DURATION = 450L
        }

        @SuppressLint("RestrictedApi")
        override fun onItemReselected(id: Int) {
            val reselectedItem = items.findById(id) ?: return
            // Items without a destination run their action through a NavigationListener bound to
            // the currently published NavController.
            if (!reselectedItem.hasDestination) {
                controller.performAction(
                    context,
                    controller.navigationListenerFactory,
                    controller.navControllerLiveData.value,
                    reselectedItem.action,
                )
                return
            }
            val navHostFragment =
                fragmentManager.findFragmentByTag(reselectedItem.key) as NavHostFragment
            val navController = navHostFragment.navController
            with(navController) {
                // currentBackStack needs the RestrictedApi suppression; e.g. 5 entries on a page
                // tab pop 3 times, leaving 2.
                var backstackCount = currentBackStack.value.size
                val isPageFragment =
                    navHostFragment.childFragmentManager.fragments.firstOrNull() is PageFragment
                if (isPageFragment) {
                    // Pops all but the back stack's first two entries, the graph and its start
                    // destination, so the tab is back on its first page.
                    while (backstackCount-- > 2) {
                        popBackStack()
                    }
                }
                // Then clears the back stack of the first child fragment's own fragment manager.
                val pageFragment = navHostFragment.childFragmentManager.fragments.firstOrNull()
                pageFragment?.childFragmentManager?.run {
                    this@run.popAllBackStack()
                }
            }
        }

        override fun onItemSelected(id: Int): Boolean {
            // E.g. an accepted tap at 1000 ms and another at 1300 ms gives 300 < 450, so the
            // second is ignored and the window still counts from 1000.
            val timeSinceLastSelection = SystemClock.uptimeMillis() - lastSelectionTime
            
            // Ignore if selection happened within THROTTLE_DURATION ms of last selection
            if (timeSinceLastSelection < THROTTLE_DURATION) {
                return false
            }
            lastSelectionTime = SystemClock.uptimeMillis()

            // After state is saved, committing a transaction would throw IllegalStateException, so
            // the selection is refused.
            if (fragmentManager.isStateSaved) {
                return false
            }
            val newlySelectedItem = items.findById(id)
            val newlySelectedFragment = fragmentManager.findFragmentByTag(
                newlySelectedItem?.key,
            ) as? NavHostFragment
            val newlySelectedKey = newlySelectedItem?.key
            Logger.debug("Newly selected nav item: $newlySelectedItem")

            // With no key, an already-selected item or no fragment for it, the item's action is
            // performed instead of switching fragments.
            if (newlySelectedKey == null ||
                controller.selectedItemLiveData.value?.key == newlySelectedKey ||
                newlySelectedFragment == null
            ) {
                controller.performAction(
                    context,
                    controller.navigationListenerFactory,
                    controller.navControllerLiveData.value,
                    newlySelectedItem?.action,
                )
                return false
            }

            // Returns to the base state first, so at most one item-switch entry sits on the back
            // stack.
            fragmentManager.popBackStack(
                controller.firstItem?.key,
                FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )

            // Choosing the first item only needs the pop above; any other item is shown over the
            // hidden first item in an entry named by the first key, so back returns to the first
            // item.
            if (controller.firstItem?.key != newlySelectedKey) {
                fragmentManager
                    .beginTransaction()
                    .applyTransitionAnimations(context)
                    .apply {
                        attach(newlySelectedFragment)
                        show(newlySelectedFragment)
                        setPrimaryNavigationFragment(newlySelectedFragment)
                        fragmentManager.findFragmentByTag(controller.firstItem?.key)?.let { firstItemFragment ->
                            hide(firstItemFragment)
                        }
                    }
                    .addToBackStack(controller.firstItem?.key)
                    .setReorderingAllowed(true)
                    .commit()
                
                // Runs the switch now so the NavController read below is already attached.
                fragmentManager.executePendingTransactions()
            }

            val navController = newlySelectedFragment.navController
            controller.mutableDestinationId.value =
                navController.currentDestination?.id
            controller.mutableNavController.value = navController
            controller.mutableSelectedItem.value = newlySelectedItem

            // Kept in sync so the back-stack listener knows whether a later pop must reset the
            // selection.
            controller.isOnFirstFragment =
                controller.selectedItemLiveData.value?.key == controller.firstItem?.key

            // On tablets, the reselection logic also runs after the selection.
            if (context.isTablet) {
                (navigationView as View).post {
                    onItemReselected(id)
                }
            }
            return true
        }
    }

}
