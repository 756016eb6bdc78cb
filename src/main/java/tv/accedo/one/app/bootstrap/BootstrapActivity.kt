/*
 * Drives app start-up from a splash screen into the main navigation. onCreate calls
 * setupObservers, which animates splash progress for each bootstrap state and answers error,
 * terms, consent, permission and preference states with dialogs. onAttachFragment then uses each
 * dialog's tag or type to exit, open the store, or let the boot continue. A cold or warm boot
 * completion runs initialise, which wires up navigation, menu style, auth, cast, purchase
 * validation and download-error handling. Intents and view actions end in handleIntent or
 * handleAction, which select a matching menu item or pass the action to the navigation listener
 * once it exists.
 */
package tv.accedo.one.app.bootstrap

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.Fragment
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import app.api.ApiResult
import base.BaseActivity
import app.binding.BindingContexts
import app.cast.CastMenuController
import app.cast.HasCastViewModel
import app.user3.ConfigRepository
import app.user3.EpgRepository
import dagger.hilt.android.AndroidEntryPoint
import app.ui.binding.SplashScreenBinding
import app.deeplink.DeeplinkResolver
import diagnostics.Breadcrumbs
import dialog.HasCastViewModelFragment
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import app.logging.Logger
import app.navigation.NavigationListener
import app.navigation.TopNavigationController
import app.navigation.isUnauthenticatedHome
import viewfactory.ViewFactory
import store.StoreIntents
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.R
import tv.accedo.one.app.cast.CastViewModel
import tv.accedo.one.app.cast.ExpandedControlsActivity
import tv.accedo.one.app.customview.SplashView
import tv.accedo.one.app.dialogs.OneLegalDialogFragment
import tv.accedo.one.app.iap.IAPValidationService
import tv.accedo.one.app.iap.IAPValidationServiceBroadcastReceiver
import tv.accedo.one.app.navigation.views.NavigationController
import tv.accedo.one.app.navigation.views.NavigationView
import tv.accedo.one.app.navigation.views.OneTopNavigationView
import tv.accedo.one.app.page.PageFragment
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionNavigate
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.components.NavBar
import tv.accedo.one.core.model.config.Style
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import app.extensions.applyThemeBarColors
import app.extensions.lockOrientationForDevice
import app.extensions.showErrorDialog
import app.extensions.showPersonalisationDialog
import app.extensions.showResourceErrorDialog
import app.user2.SettingsStore
import app.user2.UserDataStore
import util.deviceType
import app.util.dpToPxInt
import app.util.findMenuItem
import util.findMenuItemByKey
import app.util.getThemeColor
import util.hasValidMenus
import app.util.isAppInForeground
import util.isLargeDevice
import app.util.popAllBackStack
import app.util.resolveKeyPath
import app.util.startFirstAvailableActivity
import util.toImageName
import app.util.stringToColor

/**
 * Entry activity: shows the [SplashView] while the app bootstraps and hosts the bootstrap
 * navigation once the boot has completed.
 */
@AndroidEntryPoint(BaseActivity::class)
class BootstrapActivity : Hilt_BootstrapActivity(),
    HasCastViewModel,
    ViewFactory.ActionListener {

    // ---- DEPENDENCIES (INJECTED) ----
    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var deviceStore: SettingsStore

    @Inject
    lateinit var userDataStore: UserDataStore

    @Inject
    lateinit var deeplinkResolver: DeeplinkResolver

    /**
     * Owns the navigation view setup, the current menu item, the destination id and the saved
     * navigation state; every navigation step in this activity goes through it.
     */
    @Inject
    lateinit var oneNavigationViewManager: NavigationController

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    /**
     * Resolved through a Provider, and only when initialise registers the download-error observer.
     */
    @Inject
    lateinit var downloadManagerProvider: Provider<DownloadManager>

    /**
     * Fetched through a Provider only when handleAction resolves the target of a navigate action.
     */
    @Inject
    lateinit var epgRepositoryProvider: Provider<EpgRepository>

    // ---- DEPENDENCIES ----
    private var navigationListener: NavigationListener? = null
    /**
     * Created only on large devices in initialise and null elsewhere, which is why every use of it
     * is null-safe.
     */
    private var navigationBarController: TopNavigationController? = null

    /**
     * Last auth state seen. Each emission of the auth flow is compared against it, so navigation
     * is rebuilt only on an actual change.
     */
    private var authState: AuthState? = null

    // ---- STATE VIEW MODELS ----
    private val viewModel: BootstrapViewModel by viewModels()

    // ---- CHROMECAST ----
    override val castViewModel: CastViewModel by viewModels()
    /**
     * Built on first use, which happens in initialise or in the splash dismiss callback set in
     * onCreate.
     */
    private val castMenu: CastMenuController by lazy { CastMenuController(this, castViewModel) }

    // ---- VIEWS ----
    private val binding: SplashScreenBinding by lazy { SplashScreenBinding.inflate(layoutInflater) }
    /**
     * Current menus style. It starts as a default Style, is replaced in initialise from the
     * config, and is then replaced by any differing Style found at STYLE_PATH in the global
     * binding context.
     */
    private var style: Style = Style()

    /**
     * Registered as a field initialiser so that registration happens before the activity is
     * started, as the Activity Result API requires. The boolean grant result goes straight back to
     * the view model.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            viewModel.onNotificationPermissionResult(granted)
        }

    // ---- INITIALISATION START ----

    private fun initialise()
    {
        // A deeplink launch is flagged in the global binding context under app.deepLinkReceived,
        // where binding expressions can read it.
        if (deeplinkResolver.isDeeplink(intent))
        {
            // we have received a deeplink so signal it to the binding engine
            GlobalBindingContext.update(
                BindingContexts.createDictionary("app", mapOf("deepLinkReceived" to true))
            )
        }

        // Style splash root
        binding.rootView.setBackgroundColor(getThemeColor(R.color.surface_neutral_base))

        // initialise style (as a default)
        style = configRepository.getConfig().menus.style

        // Navigation is only built when the config's menu is valid for this device type. Otherwise
        // a generic error dialog is shown and no style observer is registered.
        if (hasValidMenus(configRepository.getMenu(), application.deviceType()))
        {
            refreshNavigation()

            // listen for changes to the global binding context
            GlobalBindingContext.uiContext.observe(this) {
                // evaluate binding expressions (if applicable) and resolve the menus style node
                val stylePath = if (STYLE_PATH.contains("{{")) {
                    // evaluation is applicable
                    it.evaluate(STYLE_PATH)
                } else {
                    // no evaluation needed
                    STYLE_PATH
                }

                // split the path from the style node and find the menus style
                val pathParts = stylePath.split(".")
                // Walks the binding variables by each dot-separated key. With STYLE_PATH set to
                // menus.style, the parts are menus then style, which matches the dictionary the
                // current-item observer below publishes under menus.
                val result = it.variables.resolveKeyPath(pathParts)

                (result as? Style)?.let { newStyle ->
                    if (newStyle != style) {
                        // Only a differing Style is applied, so repeated context updates carrying
                        // the same style do not restyle the view.
                        style = newStyle

                        // apply the new style to the navigation view
                        getNavigationView(binding).applyStyle(style)
                    }
                }
            }
        }
        else
        {
            // show a generic error dialog
            showErrorDialog(
                titleKey = "error.generic.title",
                messageKey = "error.generic.message"
            )
        }

        // observe and store (locally) the authState, rebuilding the navigation when it changes
        authState = userDataStore.authStateFlow.value
        // The LiveData delivers the flow's current value as soon as it is observed. Because
        // authState was already seeded above, that first delivery does not trigger a rebuild.
        userDataStore.authStateFlow.asLiveData().observe(this) {
            if (authState != it) {
                authState = it
                refreshNavigation()
            }
        }

        // listen to navigation changes
        oneNavigationViewManager.currentItem().observe(this) {
            // On the unauthenticated home, the top bar is disabled and the navigation view and
            // cast menu are hidden. Any other item, including a null one, shows them again.
            if (it?.isUnauthenticatedHome(configRepository) == true) {
                navigationBarController?.disable()
                binding.navigationView.visibility = View.GONE
                castMenu.hide()
            } else {
                castMenu.show()
                binding.navigationView.visibility = View.VISIBLE
                navigationBarController?.enable()
            }

            // Rebuilt on each current-item change from the current nav controller. It stays null
            // until a controller exists, which keeps handleIntent waiting.
            navigationListener = oneNavigationViewManager.navController().value?.let { navController ->
                navigationListenerFactory.create(this@BootstrapActivity, navController, requestActivityForResult)
            }

            // retry handling the bootstrap intent now that the navigation is set up
            handleIntent(intent)

            // The splash is hidden once. For an item with content, it is hidden when the last
            // PageFragment reports READY or ERROR, or at once if no PageFragment is found. For an
            // item without content, it is dismissed with zero delay.
            if (binding.splashView.isShowing()) {
                if (it?.hasContent() == true) {
                    // find the page fragment contained by the menu item
                    (oneNavigationViewManager.findFragment(supportFragmentManager, it)?.childFragmentManager?.fragments?.lastOrNull() as? PageFragment)
                        ?.let { pageFragment ->
                            // wait for the page to be loaded before hiding the splash
                            pageFragment.pageStatus().observe(this) { status ->
                                if (binding.splashView.isShowing() && (status == PageFragment.Companion.PageStatus.ERROR || status == PageFragment.Companion.PageStatus.READY)) {
                                    binding.splashView.hide()
                                    pageFragment.notifyShown()

                                    Breadcrumbs.add("App start", "First page loaded")
                                    Logger.log(
                                        "First page loaded after app launched."
                                    )
                                }
                            }
                        } ?: run {
                        binding.splashView.hide()
                    }
                } else {
                    binding.splashView.dismiss(0L)
                }
            }

            // For items without content, the config's menus style is published, along with a
            // navBar style built only from the navigation bar background. The style observer above
            // reads the menus style back through STYLE_PATH.
            if (it?.hasContent() != true) {
                // notify the binding engine of the style for the menus/navigation bar node
                GlobalBindingContext.update(
                    BindingContexts.createDictionary("menus", mapOf("style" to configRepository.getConfig().menus.style))
                )
                GlobalBindingContext.update(
                    BindingContexts.createDictionary("navBar", mapOf("style" to NavBar.NavBarStyle(background = configRepository.getConfig().navigationBar.style.background)))
                )
            }
        }

        // observes the offline state
        oneNavigationViewManager.destinationIdLiveData.observe(this) {
            // The no-internet banner is enabled unless the destination is exactly the
            // navigationView id; a null destination also enables it.
            binding.noInternetBanner.isEnabled = (it == null || it != R.id.navigationView)
        }

        // create and manage the navigation bar state via a dedicated controller
        if (isLargeDevice)
        {
            // The visibility mapper forces GONE while the unauthenticated home is current and
            // otherwise keeps the default visibility the controller passes in.
            navigationBarController = TopNavigationController(this).also { controller ->
                // set navigation view
                controller.setNavigationView(getNavigationView(binding) as? OneTopNavigationView)

                // hide the navigation bar while the unauthenticated home is shown
                controller.setVisibilityMapper { defaultVisibility ->
                    if (oneNavigationViewManager.currentItem().value?.isUnauthenticatedHome(configRepository) == true) {
                        View.GONE
                    } else {
                        defaultVisibility
                    }
                }

                controller.enable()
            }
        }

        // initialise in app purchase validate service
        IAPValidationServiceBroadcastReceiver(this)
        IAPValidationService.start(this)

        // Cast setup runs only when cast is available. Cast results then drive the loading
        // spinner, error dialogs and the expanded-controls screen.
        if (castViewModel.isCastAvailable()) {
            castViewModel.initialise()
            castMenu.registerListeners()
            castViewModel.castResults().observe(this) { castResult ->
                when (castResult) {
                    is CastViewModel.CastResult.Error -> {
                        // The connection has failed so we need to abort the process.
                        showResourceErrorDialog(
                            configRepository, castResult.error
                        )
                        // The spinner is nullable in the binding, so every visibility change on it
                        // is null-safe.
                        binding.loadingSpinner?.visibility = View.GONE
                    }

                    is CastViewModel.CastResult.StateChanged -> {
                        // State based on the Cast SDK state events observed
                        when (castResult.state) {
                            CastViewModel.CastResult.State.SHOW_INTRODUCTORY_OVERLAY -> castMenu.showCastOverlay()
                            CastViewModel.CastResult.State.PLAYBACK_DESCRIPTOR_FETCHING,
                            CastViewModel.CastResult.State.REMOTE_MEDIA_LOADING -> binding.loadingSpinner?.visibility = View.VISIBLE

                            CastViewModel.CastResult.State.PLAYBACK_DESCRIPTOR_FETCHED -> binding.loadingSpinner?.visibility = View.GONE

                            CastViewModel.CastResult.State.REMOTE_MEDIA_LOADED -> {
                                binding.loadingSpinner?.visibility = View.GONE
                                // Once remote media has loaded, the spinner is hidden and the
                                // expanded controls activity is opened on top of this one.
                                startActivity(Intent(this, ExpandedControlsActivity::class.java))
                            }

                            else -> {}
                        }
                    }

                    else -> {}
                }
            }
        }

        // go straight to the downloads when no navigation item is shown yet in offline mode
        if (oneNavigationViewManager.currentItem().value == null && !isAppInForeground() && viewModel.isOfflineModeAvailable())
        {
            // When no menu item is current yet, the app is not in the foreground and offline mode
            // is available, the internal DOWNLOADS action is routed through handleAction.
            handleAction(OneActionNavigateInternal.instance("DOWNLOADS"), GlobalBindingContext.current)
        }

        // If the provider yields null, no download-error observer is registered.
        downloadManagerProvider.get()?.let {
            it.getLatestErrorEvent()?.observe(this) { downloadFailure ->
                downloadFailure?.takeUnless { event -> event.handled }?.let {
                    // Each unhandled failure gets its own coroutine. It polls the splash every 50
                    // ms for up to 5000 ms, then continues even if the splash is still showing.
                    lifecycleScope.launch {
                        withTimeoutOrNull(5_000L) {
                            // wait until the splash screen has been dismissed
                            while (binding.splashView.isShowing()) {
                                delay(50L)
                            }
                        }
                        // check if an error dialog should be shown from a download error
                        when (it.error.errorCode) {
                            // An entitlement error gets a full resource error dialog. Every other
                            // code shows a translated banner for 5000 ms, built from the event's
                            // details.
                            NetworkErrorCodes.ENTITLEMENT_REQUIRED -> {
                                showResourceErrorDialog(configRepository, it.error)
                            }
                            else -> {
                                // by default show the error message on a banner
                                binding.bannerView?.showException(
                                    BindingContexts.createBindingContext(
                                        it.details
                                    ).translate("downloads.error.message"), false, true, 5_000L
                                )
                            }
                        }
                        // Marking the event handled makes the takeUnless check above skip it if
                        // the same event is delivered again.
                        it.handled = true
                    }
                }
            }
        }

        // Recorded once all the wiring is registered, not when a page has loaded.
        Breadcrumbs.add("App start", "Bootstrap finished")
    }

    /**
     * Applies the current style, then hands the navigation view, fragment manager, host container
     * and default graph to the controller. Runs in initialise, on each auth-state change and on
     * each deeplink received in onNewIntent.
     */
    private fun refreshNavigation()
    {
        // apply style and add fragment to the navigation view
        getNavigationView(binding).applyStyle(style)
        oneNavigationViewManager.setup(
            viewModel,
            getNavigationView(binding),
            supportFragmentManager,
            R.id.nav_host_fragment_activity_main,
            R.navigation.bottom_default_nav_graph,
        )
    }

    /**
     * These observers drive the whole boot. Network changes are forwarded to the view model,
     * config updates restyle the bars and the no-internet banner, and each state change updates
     * the splash and picks the UI response.
     */
    private fun setupObservers()
    {
        // observe network state
        OneApplication.connectivityData.observe(this) { hasConnection ->
            if (hasConnection) viewModel.onNetworkAvailable() else viewModel.onNetworkLost()
        }

        // observe the config changes
        viewModel.s3Config().observe(this) {
            window.applyThemeBarColors()

            binding.loadingSpinner?.applyColors(true)

            // adjust the banner
            binding.noInternetBanner.run {

                // With offline mode available, the banner sits at 50dp elevation without an
                // overlay; without it, the banner sits at 200dp with an overlay.
                val canExitOnError = viewModel.isOfflineModeAvailable()

                // compute the elevation as a function of the exit option:
                // - disabled      -> 200dp
                // - enabled       ->  50dp
                dpToPxInt(if (canExitOnError) 50 else 200).toFloat().let { targetElevation ->
                    elevation = targetElevation
                }

                shouldShowOverlay = !canExitOnError
            }
        }
        // observe bootstrap view model state changes
        viewModel.state().observe(this) { bootstrapState ->

            updateSplash(bootstrapState)

            Breadcrumbs.add("App start", "BootstrapState: ${bootstrapState.name}(${bootstrapState.progress})")

            // handle the remaining states
            when (bootstrapState) {
                // LOADING shows the splash loading UI; the progress bar has already been advanced
                // by updateSplash above.
                BootstrapViewModel.State.LOADING -> binding.splashView.showLoading()
                // Both states show the view model's error resource, or an empty failure when it
                // has none. The exit tag makes dismissing the dialog close the app.
                BootstrapViewModel.State.CONFIG_FETCH_ERROR, BootstrapViewModel.State.GEO_BLOCKED -> {
                    showResourceErrorDialog(
                        configRepository, viewModel.errorResource() ?: ApiResult.Failure<Any>(), TAG_EXIT_APP
                    )
                }
                BootstrapViewModel.State.DEVICE_ROOTED_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.integrity.title",
                        messageKey = "app.integrity.message",
                        buttonKey = "button.dismiss",
                        tag = TAG_EXIT_APP
                    )
                }

                // TAG_FORCE_UPDATE makes dismissal start the store's update intent and then
                // finish, as wired in onAttachFragment.
                BootstrapViewModel.State.UPDATE_REQUIRED_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.update.title",
                        messageKey = "app.update.message",
                        buttonKey = "app.update.button",
                        iconName = "update_required".toImageName(),
                        tag = TAG_FORCE_UPDATE
                    )
                }
                // The message key comes from the S3 config's status message key rather than a
                // fixed key.
                BootstrapViewModel.State.MAINTENANCE_MODE_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.maintenance.title",
                        messageKey = configRepository.getS3Config().app.keyStatusMessage,
                        iconName = "maintenance".toImageName(),
                        tag = TAG_EXIT_APP
                    )
                }

                // The license states differ only in message key, button and tag. Timeout,
                // verification, configuration and validation errors exit the app, while invalid
                // and expired licenses send the user to the store update.
                BootstrapViewModel.State.APP_LICENSE_CHECK_TIMEOUT_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.license.verification.error.title",
                        messageKey = "app.license.verification.timeout.message",
                        buttonKey = "button.dismiss",
                        iconName = "update_required".toImageName(),
                        tag = TAG_EXIT_APP
                    )
                }


                BootstrapViewModel.State.APP_LICENSE_INVALID_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.license.verification.error.title",
                        messageKey = "app.license.verification.invalid.message",
                        buttonKey = "app.update.button",
                        iconName = "update_required".toImageName(),
                        tag = TAG_FORCE_UPDATE
                    )
                }

                BootstrapViewModel.State.APP_LICENSE_EXPIRED_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.license.verification.error.title",
                        messageKey = "app.license.verification.expired.message",
                        buttonKey = "app.update.button",
                        iconName = "update_required".toImageName(),
                        tag = TAG_FORCE_UPDATE
                    )
                }

                BootstrapViewModel.State.APP_LICENSE_VERIFICATION_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.license.verification.error.title",
                        messageKey = "app.license.verification.error.message",
                        buttonKey = "button.dismiss",
                        iconName = "update_required".toImageName(),
                        tag = TAG_EXIT_APP
                    )
                }

                BootstrapViewModel.State.APP_LICENSE_CONFIGURATION_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.license.verification.error.title",
                        messageKey = "app.license.verification.invalidKey.message",
                        buttonKey = "app.update.button",
                        iconName = "update_required".toImageName(),
                        tag = TAG_EXIT_APP
                    )
                }

                BootstrapViewModel.State.APP_LICENSE_VALIDATION_ERROR -> {
                    showErrorDialog(
                        titleKey = "app.license.verification.error.title",
                        messageKey = "app.license.validation.error.message",
                        buttonKey = "button.dismiss",
                        iconName = "update_required".toImageName(),
                        tag = TAG_EXIT_APP
                    )
                }

                // Accepting continues the boot through onTermsAccepted and cancelling finishes the
                // activity. Both listeners are set in onAttachFragment when the dialog attaches.
                BootstrapViewModel.State.TERMS_NOT_ACCEPTED -> {
                    OneLegalDialogFragment.create("CONFIRM")
                        .show(supportFragmentManager, null)
                }

                // If the view model returns no plugin, nothing is requested. CONFIRM resumes the
                // boot, CANCEL finishes the activity, and ERROR shows a dialog that exits on
                // dismissal.
                BootstrapViewModel.State.CONSENT_REQUIRED -> {
                    lifecycleScope.launch {
                        viewModel.consentManagementPlugin()?.requestUserToConsent(this@BootstrapActivity) { action, _ ->
                            when (action) {
                                ConsentManagementPlugin.Action.CONFIRM -> viewModel.onConsentConfirmed()
                                ConsentManagementPlugin.Action.CANCEL -> finish()
                                ConsentManagementPlugin.Action.ERROR -> showErrorDialog(tag = TAG_EXIT_APP)
                                else -> {}
                            }
                        }
                    }
                }

                // The grant result reaches the view model through permissionLauncher's callback.
                BootstrapViewModel.State.NOTIFICATION_PERMISSION_RECOMMENDED -> {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                // Closing the personalisation dialog, whatever the user chose, resumes the boot
                // through onPreferencesPromptDismissed.
                BootstrapViewModel.State.PREFERENCES_PROMPT -> {
                    showPersonalisationDialog(PersonalisationDialogFragment.UiMode.SEQUENCE)
                }

                // initialise runs each time a completion state is delivered. A warm boot also
                // dismisses the splash at once instead of waiting for the first page.
                BootstrapViewModel.State.COLD_BOOT_COMPLETED -> {
                    initialise()
                }

                BootstrapViewModel.State.WARM_BOOT_COMPLETED -> {
                    initialise()
                    binding.splashView.dismiss(0L)
                }

                else -> {
                    // no-op for other states
                }
            }
        }
    }

    /**
     * Only forward movement is animated. With the bar at 40, a state with progress 70 animates to
     * 70, while a state with progress 30 leaves the bar where it is.
     */
    private fun updateSplash(state: BootstrapViewModel.State): SplashView = binding.splashView.apply {
        if (state.progress > progressBar.progress) {
            // move progress smoothly to the next value
            animateProgress(progressBar, state.progress)
        }
    }

    /**
     * The layout's navigation view must be a NavigationView. Any other type throws
     * ClassCastException here.
     */
    private fun getNavigationView(binding: SplashScreenBinding): NavigationView =
        binding.navigationView as NavigationView

    /**
     * Suspends with no timeout until initialise has set a navigation listener, then lets the
     * resolver act on the intent. A resolved target selects the menu item whose action equals it,
     * or else goes to the listener. The activity intent is then cleared and the splash dismissed.
     */
    private fun handleIntent(intent: Intent?) = lifecycleScope.launch {
        waitForNavigationListenerAvailability()
        deeplinkResolver.handleIntent(intent) { actionTarget ->
            val menuItem = configRepository.getMenu().findMenuItem(this@BootstrapActivity) {
                it.action == actionTarget
            }

            if (menuItem != null) {
                // Menu item ids are strings, converted with stringToColor into the Int that
                // setSelectedItemId takes.
                getNavigationView(binding).setSelectedItemId(menuItem.id.stringToColor())
            } else {
                navigationListener?.handleAction(actionTarget, GlobalBindingContext.current)
            }

            // the intent has been consumed
            setIntent(null)
            binding.splashView.dismiss(0L)
        }
    }

    /**
     * Polls every 10 ms. With the default Long.MAX_VALUE timeout, it waits until the listener is
     * set or the lifecycle scope cancels the coroutine.
     */
    private suspend fun waitForNavigationListenerAvailability(maxWaitingTimeMillis: Long = Long.MAX_VALUE) =
        withTimeoutOrNull(maxWaitingTimeMillis) {
            while (navigationListener == null) {
                delay(10L)
            }
        }

    // ---- LIFECYCLE ----

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        // Orientation is locked and the splash screen installed before super.onCreate, since
        // installSplashScreen must run before super.onCreate.
        lockOrientationForDevice()

        installSplashScreen()

        super.onCreate(savedInstanceState)

        // restore the navigation view state
        oneNavigationViewManager.restoreState(savedInstanceState)

        // Bar and spinner colours are applied here and again on every config update in
        // setupObservers.
        window.applyThemeBarColors()

        binding.loadingSpinner?.applyColors(true)

        setContentView(binding.root)

        // show the cast introductory overlay once the splash is dismissed
        binding.splashView.onDismiss = {
            castMenu.showCastOverlay()
        }

        // Observers are set last because state deliveries can lead to initialise, which needs the
        // content view and the restored navigation state.
        setupObservers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Navigation state is saved with the activity state and restored in onCreate before the
        // observers are set.
        oneNavigationViewManager.saveState(outState)
    }

    /**
     * Listeners are set as fragments attach, so dialogs that the fragment manager restores after
     * recreation get them again.
     */
    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is HasCastViewModelFragment -> {
                // Only the two tagged dialogs get dismiss listeners; other cast-aware dialogs are
                // left unchanged.
                when (fragment.tag) {
                    TAG_EXIT_APP -> fragment.setDismissListener {
                        Logger.info("Forced application exit.")
                        finish()
                    }

                    TAG_FORCE_UPDATE -> fragment.setDismissListener {
                        this@BootstrapActivity.startFirstAvailableActivity(StoreIntents.updateIntent(requireContext()))
                        finish()
                    }
                }
            }
            is OneLegalDialogFragment -> {
                // confirm legal agreements
                fragment.setOnAcceptListener {
                    viewModel.onTermsAccepted()
                }

                fragment.setOnCancelListener {
                    finish()
                }
            }
            is PersonalisationDialogFragment -> {
                // continue bootstrapping even if the prompt has been dismissed
                fragment.setOnCloseListener {
                    viewModel.onPreferencesPromptDismissed()
                }
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A deeplink flags the binding context and rebuilds navigation first. Every new intent,
        // deeplink or not, then goes through handleIntent.
        if (deeplinkResolver.isDeeplink(intent)) {
            // we have received a deeplink so signal it to the binding engine
            GlobalBindingContext.update(
                BindingContexts.createDictionary("app", mapOf("deepLinkReceived" to true))
            )

            // rebuild the navigation for the received deeplink
            refreshNavigation()
        }

        handleIntent(intent)
    }

    override fun onBackPressed() {
        // With offline mode available or the app in the foreground, back first reveals a hidden
        // top bar. If the bar is visible or there is no bar controller, default handling runs; in
        // all other cases the activity finishes.
        if (viewModel.isOfflineModeAvailable() || isAppInForeground())
        {
            // reveal the navigation bar first, otherwise let the navigation handle it
            navigationBarController?.takeUnless { it.isVisible() }?.let {
                it.show()
            } ?: super.onBackPressed()
        }
        else
        {
            // finish the activity to close the app
            finish()
        }
    }

    /**
     * API errors raised through the base activity are shown as the configured resource error
     * dialog.
     */
    override fun handleApiError(errorResource: ApiResult.Failure<*>) {
        showResourceErrorDialog(configRepository, errorResource)
    }

    /**
     * An action matching a bootstrap menu item only selects that item. Otherwise, a navigate
     * action whose target resolves opens inside the menu item keyed MORE: that tab is selected,
     * its graph is popped to the start destination, and the last child fragment's back stack is
     * cleared. The listener then performs the navigation.
     */
    override fun handleAction(oneAction: OneAction, bindingContext: BindingContext) {
        val bootstrapMenuItem = configRepository.getMenu().findMenuItem(this) {
            it.action == oneAction
        }

        if (bootstrapMenuItem != null) {
            getNavigationView(binding).setSelectedItemId(bootstrapMenuItem.id.stringToColor())
        } else {
            // resolve the destination of a navigate action
            val navigationItem = (oneAction as? OneActionNavigate)?.let {
                NavigationListener.resolveTarget(it, this, configRepository, epgRepositoryProvider.get())
            }
            val targetMenuItem =
                configRepository.getMenu().findMenuItemByKey(this, "MORE")

            if (navigationItem != null && targetMenuItem != null) {
                getNavigationView(binding).setSelectedItemId(targetMenuItem.id.stringToColor())

                val navHostFragment = oneNavigationViewManager.findNavHostFragment(supportFragmentManager, targetMenuItem)
                val lastFragment = navHostFragment?.childFragmentManager?.fragments?.lastOrNull()

                // return the "MORE" navigation to its start destination
                navHostFragment?.navController?.let {
                    // Passing false keeps the start destination itself on the stack.
                    it.popBackStack(it.graph.startDestinationId, false)
                }

                // executePendingTransactions applies the pops synchronously, so the listener's
                // navigation below lands on a cleared stack.
                lastFragment?.childFragmentManager?.popAllBackStack()?.executePendingTransactions()
            }

            // dispatch the action to the navigation listener which will translate and
            // redirect the fragment navigation
            navigationListener?.handleAction(oneAction, bindingContext)
        }
    }

    /**
     * Animates linearly from the bar's current value over 3000 ms. setAutoCancel cancels a running
     * animator on the same bar and property when a new one starts, so a quick run of states heads
     * straight to the latest target.
     */
    private fun animateProgress(progressBar: ProgressBar, progressTo: Int) {
        // animates the progress from its current value to the 'to' value
        ObjectAnimator.ofInt(progressBar, PROGRESS, progressBar.progress, progressTo)
            .apply {
                duration = PROGRESS_ANIMATION_DURATION
                interpolator = LinearInterpolator()
                startDelay = PROGRESS_ANIMATION_START_DELAY
                setAutoCancel(true)
                start()
            }
    }

    /**
     * The tags link the dialogs shown in setupObservers to the dismiss behaviour set in
     * onAttachFragment. PROGRESS names the ProgressBar property the animator drives through its
     * setter.
     */
    companion object {
        private const val TAG_EXIT_APP = "TAG_EXIT_APP"
        private const val TAG_FORCE_UPDATE = "TAG_FORCE_UPDATE"
        private const val STYLE_PATH = "menus.style"
        private const val PROGRESS = "progress"
        private const val PROGRESS_ANIMATION_DURATION = 3000L
        private const val PROGRESS_ANIMATION_START_DELAY = 0L
    }

}
