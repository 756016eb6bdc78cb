/*
 * Shows the purchasable packages from BillingViewModel in a horizontal list and lets the user buy
 * the selected one through a purchase dialog. The ViewModel's state LiveData drives the screen
 * between loading, error or empty, list and dialog states. Selection reaches updatePurchaseButton
 * in one of two ways: in landscape through item focus and click callbacks, and in portrait through
 * a snap helper. updatePurchaseButton records selectedPackage and purchaseOperation, and the
 * purchase states later hand these to the dialog. The dialog's actions come back through
 * onAttachFragment, which either navigates or closes the screen.
 */
package tv.accedo.one.app.iap

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dpToPxInt as dpToIntPx
import app.util.findByPath as getByPath
import app.util.isLandscape
import app.util.getDrawableSafe as loadDrawableFromAssets
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min
import app.user3.DataFactory
import tv.accedo.one.app.R
import tv.accedo.one.app.authentication.AuthenticationActivity
import tv.accedo.one.app.iap.billing.BillingViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.defaultBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.Subscription.Companion.getProductId
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.resource.ResourceLoader
import tv.accedo.one.core.resource.ResourceLoader.loadAppImage as loadImageFromAssets
import tv.accedo.one.dynamicui.utils.SnapPositionHelper
import app.ui.binding.ScrollContentBinding
import seltalia.OnePackageAdapter
import seltalia.EmptyPackageItem
import seltalia.OnePackageItem
import seltalia.PackageItem
import app.navigation.NavigationListener
import dynamicui.components.ItemPositionListener
import app.recycler.CenteredMaxWidthDecoration
import ui.style.screenRect
import ui.style.applyDesign
import app.binding.createDictionary as bindingDataOf
import app.logging.Logger
import base.BaseFragment
import activity.ActivityResultAware
import app.activityresult.ActivityResultRequester
import dagger.hilt.android.AndroidEntryPoint
import tv.accedo.one.core.databinding.BindingContext

@AndroidEntryPoint(BaseFragment::class)
class IAPFragment : Hilt_IAPFragment(), ItemPositionListener, ActivityResultAware {

    companion object {
        /**
         * Bundle key for the list position to restore; onSaveInstanceState writes it and the
         * OFFERS_LOADED branch reads it.
         */
        private const val STATE_SELECTED_POSITION = "state-selected-position"
    }

    // ViewModel
    private val billingViewModel by viewModels<BillingViewModel>()
    @Inject
    lateinit var dataFactory: DataFactory
    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory
    @Inject
    lateinit var analytics: OneAnalytics

    /**
     * Reuses a dialog already in childFragmentManager under the tag used in show(), for example
     * after recreation, so state updates reach the visible instance; otherwise it creates a new
     * one.
     */
    private val purchaseDialog by lazy {
        (childFragmentManager.findFragmentByTag("IAPDialogFragment") as? IAPPurchaseDialogFragment)
            ?: IAPPurchaseDialogFragment()
    }

    val args by navArgs<ConfigStateHolderArgs>()

    override val requestActivityForResult = ActivityResultRequester(this)

    /**
     * Lazy because it needs requireContext() and findNavController(), so it is only valid once the
     * fragment is attached and in a NavHost.
     */
    private val navigator by lazy {
        navigationListenerFactory.create(
            requireContext(),
            findNavController(),
            requestActivityForResult
        )
    }
    /**
     * Adds a "screen" entry (type "buy", title from "iap.title" or "Purchase") to the default
     * context; analytics and every getString call on this context see it.
     */
    private val bindingContext by lazy {
        defaultBindingContext.withData(
            bindingDataOf(
                "screen",
                mapOf(
                    "type" to "buy",
                    "title" to defaultBindingContext.getStringOrDefault("iap.title", "Purchase")
                )
            )
        )
    }

    // Views
    private var binding: ScrollContentBinding? = null
    /**
     * Lives with the view: it is created in onViewCreated and cleared in onDestroyView.
     */
    private var adapter: OnePackageAdapter? = null
    /**
     * Only assigned in portrait, so in landscape it stays null and the saved position falls back
     * to 0.
     */
    private var selectionHelper: SnapPositionHelper? = null

    // Fields
    private var selectedPackage: IapPlugin.OnePackage? = null
    /**
     * Set together with selectedPackage in updatePurchaseButton, then passed to the dialog in the
     * success and failure states.
     */
    private var purchaseOperation: IapPlugin.PurchaseOperation? = null

    override fun onAttachFragment(childFragment: Fragment) {
        if (childFragment is IAPPurchaseDialogFragment) {
            // A SUCCESS dialog with an action navigates through navigator. Any other non-LOADING
            // outcome, including SUCCESS with a null action, leaves the screen. While LOADING,
            // actions are ignored.
            childFragment.onAction = { action ->
                if (childFragment.state == IAPPurchaseDialogFragment.State.SUCCESS && action != null) {
                    navigator.dispatch(action)
                } else if (childFragment.state != IAPPurchaseDialogFragment.State.LOADING){
                    // Check from which activity it is coming
                    if (requireActivity()::class.java.simpleName == AuthenticationActivity::class.java.simpleName) {
                        requireActivity().finish()
                    } else {
                        requireActivity().onBackPressed()
                    }
                }
            }
        }
    }

    // Fragment Life Cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept in a nullable field so later callbacks can bail out once the view is
        // gone.
        return ScrollContentBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        adapter = null
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        analytics.track("screen.view", bindingContext)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // RecyclerView.NO_POSITION (-1), or no helper at all, is stored as 0.
        val position = selectionHelper?.getSnapPosition()?.takeIf { it != RecyclerView.NO_POSITION } ?: 0
        outState.putInt(STATE_SELECTED_POSITION, position)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns early if the view binding is missing, so no observers are registered.
        val b = binding ?: return

        Logger.debug("IapFragment created() with args: entitlementTags = ${args.entitlementTags?.joinToString(",")} ; itemId = ${args.itemId}")

        // The ViewModel outlives the view, so a recreated view reuses offers that are already
        // loaded instead of requesting them again.
        if (billingViewModel.state.value != BillingViewModel.State.OFFERS_LOADED) {
            billingViewModel.loadOffers(args.entitlementTags?.toList())
        }

        val title = bindingContext.getString("iap.selectPlanDialogue.title")
        val subTitle = bindingContext.getString("iap.selectPlanDialogue.subtitle")

        b.titleView?.text = title
        // A blank subtitle hides the subtitle view instead of leaving an empty line.
        if(subTitle.isNotBlank()) {
            b.subtitleView?.text = subTitle
            b.subtitleView?.visibility = View.VISIBLE
        } else {
            b.subtitleView?.visibility = View.GONE
        }

        b.navigationBar?.apply {
            onCreateNavigationBar(this@IAPFragment)
            setHeaderImageUrlAndTitle(
                title,
                subTitle,
                bindingContext
            )
        }

        adapter = OnePackageAdapter(b.recyclerView)

        b.loadingSpinner.isVisible = false
        b.loadingSpinner.visibility = View.VISIBLE

        b.imageView?.loadImageFromAssets(ResourceLoader.AppImage.APP_LOGO, width = 180, height = 60)

        b.actionButton.applyDesign(ButtonComponent.Design.PRIMARY)
        b.footerView.text = bindingContext.getString("iap.description")

        b.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // The decoration gets the negation of isLandscape as its flag, plus the item spacing
            // and max-width dimensions.
            addItemDecoration(CenteredMaxWidthDecoration(context, !context.isLandscape, R.dimen.iap_item_horizontal_space, R.dimen.iap_item_max_width))
            adapter = this@IAPFragment.adapter
        }

        // In landscape the positioning is controlled by item focus,
        // otherwise it is controlled by the snap helper
        if (context.isLandscape) {
            adapter?.focusListener = onItemFocused()
            adapter?.clickListener = onItemClick()
        } else {
            // In portrait the snapped item is the selection; the helper reports changes to
            // onPositionChanged.
            selectionHelper = SnapPositionHelper().apply {
                attachToRecyclerView(b.recyclerView)
                addOnSnapPositionChangeListener(this@IAPFragment)
            }
        }

        // Bound to viewLifecycleOwner, so the observer stops with the view and is registered again
        // on the next onViewCreated.
        billingViewModel.state.observe(viewLifecycleOwner) { state ->
            Logger.debug("billingViewModel.state.observe $state")

            when (state) {
                BillingViewModel.State.OFFERS_LOADING -> showLoading()
                BillingViewModel.State.OFFERS_LOADING_FAILED -> {
                    // Resolves errorReason into a title and message pair for the error view.
                    val (errorTitle, errorMessage) = getErrorTitleDescription(billingViewModel.errorReason)
                    showError(errorTitle, errorMessage)
                }
                BillingViewModel.State.OFFERS_LOADED -> {
                    // The restored index comes from the Bundle that was passed to onViewCreated; a
                    // missing value or -1 becomes 0.
                    showPackageList(
                        billingViewModel.packageList,
                        savedInstanceState?.getInt(STATE_SELECTED_POSITION)?.takeIf { it != RecyclerView.NO_POSITION } ?: 0
                    )
                }
                BillingViewModel.State.PURCHASING -> {
                    // The dialog is put into LOADING first. show() is only called if the dialog is
                    // not yet added, which avoids adding the same fragment twice.
                    purchaseDialog.init(IAPPurchaseDialogFragment.State.LOADING)
                    if (!purchaseDialog.isAdded) {
                        purchaseDialog.show(childFragmentManager, "IAPDialogFragment")
                    }
                }
                BillingViewModel.State.PURCHASING_SUCCESS -> {
                    // Relies on updatePurchaseButton having set selectedPackage; if it is null,
                    // the dialog keeps its LOADING state.
                    selectedPackage?.let { selectedPackage ->
                        purchaseDialog.init(
                            IAPPurchaseDialogFragment.State.SUCCESS,
                            purchaseOperation = purchaseOperation,
                            onePackage = selectedPackage
                        )
                    }
                }
                BillingViewModel.State.PURCHASING_FAILED -> {
                    // A user cancel simply closes the dialog. Any other failure shows the ERROR
                    // state with the exception.
                    if(billingViewModel.errorReason?.reason == IapPlugin.IapException.Reason.PURCHASE_USER_CANCELED){
                        purchaseDialog.dismiss()
                    } else {
                        selectedPackage?.let { selectedPackage ->
                            purchaseDialog.init(
                                IAPPurchaseDialogFragment.State.ERROR,
                                purchaseOperation = purchaseOperation,
                                onePackage = selectedPackage,
                                onePlugInException = billingViewModel.errorReason
                            )
                        }
                    }
                }
                else -> refreshEmptyState()
            }
        }

        // Navigate to Login page when the user logs out
        billingViewModel.authStateLiveData.observe(viewLifecycleOwner) { authState ->
            if (authState != AuthState.LOGGED_IN) {
                // Any state other than LOGGED_IN triggers this, not only an explicit logout.
                Logger.info("AuthState updated: User is NOT logged in. Navigating to Login")
                // Pop this page from the back stack and open the login page
                parentFragmentManager.popBackStack()
                // Starts the authentication flow with the "LOGIN" argument after this entry has
                // been popped from the back stack.
                AuthenticationActivity.start(requireContext(), "LOGIN")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if(context.isLandscape) {
            (activity?.findViewById<View>(R.id.fragment_host_navigationbar_container))?.apply {
                // In landscape, slides the host navigation bar up by its own height and fades it
                // out while this screen is started.
                animate()
                    .translationY(-height.toFloat())
                    .alpha(0F)
            }
        }
    }

    override fun onStop() {
        // Reverses the onStart animation before super.onStop().
        if(context.isLandscape) {
            (activity?.findViewById<View>(R.id.fragment_host_navigationbar_container))?.apply {
                animate()
                    .translationY(0F)
                    .alpha(1F)
            }
        }
        super.onStop()
    }

    // Private
    private fun focusItem(viewBinding: ScrollContentBinding, position: Int) {
        // The item view may not be laid out yet; if findViewByPosition returns null, only the
        // button text and state are updated.
        viewBinding.recyclerView.scrollToPosition(position)
        updatePurchaseButton(position)
        viewBinding.recyclerView.layoutManager?.findViewByPosition(position)?.let { view ->
            if (!viewBinding.recyclerView.isInTouchMode) {
                // In non-touch (key) mode the item takes focus, which reaches onItemFocused in
                // landscape. In touch mode the button is aligned directly.
                view.requestFocus()
            } else {
                alignButtonToAnchor(view)
            }
        }
    }
    private fun showPackageList(packages: List<IapPlugin.OnePackage>, selectedOfferIndex: Int): Unit {
        // Ignores late callbacks while the fragment is not attached or is leaving.
        if (!isAdded || isRemoving || isDetached) {
            return
        }
        with(binding ?: return) {
            // Convert OnePackage objects into list items
            // In landscape an empty space item is added between subscription tiers
            val packages = mutableListOf<PackageItem>().apply {
                if (packages.isNotEmpty()) {
                    // In landscape an EmptyPackageItem goes in each time the tier id changes. For
                    // example, tiers A, A, B become A, A, empty, B. Packages that are not
                    // subscriptions count as tier "". Portrait adds no spacers.
                    var previousTierId = (packages[0] as? IapPlugin.SubscriptionPackage)?.tier?.id ?: ""
                    packages.forEach { onePackage ->
                        val currentTierId = (onePackage as? IapPlugin.SubscriptionPackage)?.tier?.id ?: ""
                        if (previousTierId != currentTierId) {
                            if (context.isLandscape) {
                                add(EmptyPackageItem())
                                previousTierId = currentTierId
                            }
                        }
                        add(OnePackageItem(onePackage))
                    }
                }
            }
            loadingSpinner.visibility = View.GONE

            // The list can still be empty after conversion, which leads to the empty or
            // unavailable state.
            if (packages.isNotEmpty()) {
                emptyView.visibility = View.GONE
                divider?.visibility = View.VISIBLE
                footerView.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
                adapter?.setItems(packages)

                // Directly align the button to the item which is selected
                recyclerView.post {
                    // Posted so the scroll and lookup run after the adapter update has been laid
                    // out. selectedOfferIndex is a position among the converted items, spacers
                    // included.
                    focusItem(this, selectedOfferIndex)
                }
            } else {
                refreshEmptyState()
            }
        }
    }
    private fun showError(title: String, message: String) {
        if (!isAdded || isRemoving || isDetached) {
            return
        }
        with(binding ?: return) {
            loadingSpinner.visibility = View.GONE
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            actionButton.visibility = View.INVISIBLE
            footerView.visibility = View.GONE
            recyclerView.visibility = View.GONE
            divider?.visibility = View.GONE
            emptyView.apply {
                visibility = View.VISIBLE
                setTitle(title)
                setDescription(message)
                setIconDrawable(
                    context.loadDrawableFromAssets(
                        "generic_error"
                    )
                )
            }
        }
    }
    private fun refreshEmptyState() {
        // When specific entitlement tags were requested, an empty result means those items are
        // unavailable. Otherwise it is the generic empty state.
        if (!args.entitlementTags.isNullOrEmpty()) {
            showError(
                bindingContext.getString("iap.unavailableItem.title"),
                bindingContext.getString("iap.unavailableItem.message")
            )
        } else {
            showError(
                bindingContext.getString("iap.emptyState.title"),
                bindingContext.getString("iap.emptyState.message")
            )
        }
    }
    /**
     * Returns the binding, or null when there is no view; the caller ignores the value.
     */
    private fun showLoading(): ScrollContentBinding? {
        return with(binding ?: return null) {
            loadingSpinner.visibility = View.VISIBLE
            actionButton.visibility = View.INVISIBLE
            footerView.visibility = View.GONE
            recyclerView.visibility = View.GONE
            divider?.visibility = View.GONE
            emptyView.visibility = View.GONE
            this
        }
    }
    /**
     * Click selects the item. The purchase is started only when the button is visible, i.e. the
     * package is not already owned.
     */
    fun onItemClick(): (Int, View) -> Unit = { position, _ ->
        updatePurchaseButton(position)
        if (binding?.actionButton?.isVisible == true) {
            binding?.actionButton?.performClick()
        }
    }

    fun onItemFocused(): (Int, View, Boolean) -> Unit = { position, view, isFocused ->
        if (isFocused) {
            updatePurchaseButton(position)
            alignButtonToAnchor(view)
        } else {
            // On focus loss the button is hidden; the next focused item shows it again.
            binding?.actionButton?.visibility = View.INVISIBLE
        }
    }

    // Aligns the purchase button position according to the focused position when components are aligned by selection
    private fun alignButtonToAnchor(anchorView: View) {
        with(binding ?: return) {
            val container = recyclerView
            val button = actionButton
            val context = button.context
            val anchorRect = anchorView.screenRect()

            // Adjusting the position of the purchase button
            // How does this work:
            // 1- find leftmost point possible from the anchor
            // 2- find maximum of this point and left inset of recyclerview to find actual position of this button
            val minX = max(container.paddingLeft, min(container.width - container.paddingRight - anchorView.measuredWidth, anchorRect.left))

            // Anchor item's actual center
            val actualCenterX = minX + (anchorView.measuredWidth - button.measuredWidth) / 2f

            // The button is only moved and shown in landscape; in portrait this only computes the
            // values.
            if (context.isLandscape) {
                actionButton.visibility = View.VISIBLE
                actionButton.translationX = actualCenterX + context.dpToIntPx(8) // offset by 8dp
            }
        }
    }

    private fun updatePurchaseButton(position: Int) {
        // With no context the fragment is detached and nothing is updated.
        val context = this@IAPFragment.context ?: return

        with(binding ?: return) {
            // Try to find the selected item
            val onePackage = (adapter?.getItem(position) as? OnePackageItem)?.onePackage
            if (onePackage != null) {
                selectedPackage = onePackage
                purchaseOperation = billingViewModel.getPurchaseOperation(onePackage)

                val selectedSku = onePackage.skuDetails.sku
                // The package counts as owned when any of the user's subscriptions has a product
                // id equal to this SKU.
                val userOwnedSubscription: Boolean = billingViewModel.userOwnedSubscriptions.any { subscription ->
                    subscription.getProductId(context) == selectedSku
                }

                val subscriptionsKey = "user.subscriptions"
                val subscriptionsPath = if (subscriptionsKey.contains("{{")) {
                    defaultBindingContext.resolve(subscriptionsKey)
                } else {
                    subscriptionsKey
                }
                // "user.subscriptions" is split into ["user", "subscriptions"] for the lookup; a
                // value that is not a list is treated as no subscriptions.
                val subscriptions = defaultBindingContext.data.getByPath(subscriptionsPath.split(".")) as? List<Map<String, Any?>?>
                    ?: emptyList()
                // True only when a non-null entry has a matching "sku" and "isAcknowledged" set to
                // true.
                val isSelectedPlanAcknowledged = subscriptions.firstOrNull {
                    it != null && it["sku"] == selectedSku && it["isAcknowledged"] == true
                }?.isNotEmpty() ?: false

                Logger.debug(
                    "Selected plan item: selectedSku: $selectedSku\n" +
                            "isUserOwnedSubscription: $userOwnedSubscription\n" +
                            "isSelectedPlanAcknowledged: $isSelectedPlanAcknowledged"
                )

                actionButton.apply {
                    text = onePackage.skuDetails.price
                    // Owned packages hide the button entirely, so onItemClick will not start a
                    // purchase for them.
                    isGone = userOwnedSubscription
                    setOnClickListener {
                        // The purchase is started with the hosting activity.
                        billingViewModel.purchase(activity as Activity, onePackage)
                    }
                }

                // For owned plans, the footer binds "purchase.title" to the SKU title and chooses
                // the pending-activation text until the plan is acknowledged.
                footerView.text = if (userOwnedSubscription) {
                    defaultBindingContext.withData(
                        bindingDataOf("purchase", mapOf("title" to onePackage.skuDetails.title))
                    ).getString(if (!isSelectedPlanAcknowledged) "iap.subscription.status.pendingActivation" else "iap.subscription.update.message")
                } else {
                    defaultBindingContext.getString("iap.description")
                }
            } else {
                Logger.warn("Invalid position ($position) to update the button.")
            }
        }
    }

    /**
     * Snap helper callback in portrait; the snapped position updates the button.
     */
    override fun onPositionChanged(position: Int) {
        updatePurchaseButton(position)
    }
}

/**
 * Short aliases over the BindingContext API that the fragment uses for data merging and string
 * lookup.
 */
private fun BindingContext.withData(element: app.binding.RootDictionary) = withElement(element)

private fun BindingContext.getString(key: String) = tr(key)

private fun BindingContext.getStringOrDefault(key: String, default: String) = trOrElse(key, default)

/** The divider between the list and the footer, in the layouts that have one. */
private val ScrollContentBinding.divider: View? get() = root.findViewById(R.id.divider)
