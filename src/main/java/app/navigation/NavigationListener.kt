/*
 * Turns OneAction objects raised by rendered views into app behaviour: nav-graph navigation,
 * external links or QR dialogs, local playback or casting, sharing, authentication, purchases,
 * favorites, email and nested item actions. handleAction is the entry point; it publishes an
 * "action" dictionary into GlobalBindingContext, sends analytics for trackable item actions, then
 * dispatches by action type to a private handler. The companion's resolveTarget maps internal
 * destination names and page aliases to a nav-graph id plus argument bundle; navigate and
 * createFragment both build on it. Instances come from the injected Factory, which joins shared
 * repositories with a per-screen context, NavController and result requester, and coroutine work
 * runs in a lifecycle-bound scope when one exists.
 */
package app.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.FragmentNavigator
import viewfactory.ViewFactory
import app.activityresult.ActivityResultRequester
import app.api.ApiResult
import app.binding.createDictionary
import app.cast.HasCastViewModel
import app.extensions.bundlesEqual
import app.extensions.createChooserIntent
import app.extensions.showErrorDialog
import app.extensions.showMissingPageDialog
import app.extensions.showQrCodeDialog
import app.extensions.showResourceErrorDialog
import app.iap.IapArgs
import app.logging.Logger
import app.page.PageFragmentArgs
import app.user3.AuthRepository
import app.user3.ConfigRepository
import app.user3.EpgRepository
import app.user3.UserRepository
import app.search.SearchArgs
import app.serialization.JsonProvider
import app.share.ShareIntents
import app.user.UserAssetsFragmentArgs
import app.user2.UserDataStore
import app.util.findByPath
import app.util.getActivity
import app.util.hasEnabledAccounts
import app.util.hasEnabledCast
import app.util.hasEnabledFavorites
import app.util.hasEnabledIap
import app.util.hasEnabledVideoPlayer
import app.util.hasOfflineFeature
import app.util.hasProgramListSchedule
import app.util.isAndroidTv
import app.util.isNetworkConnected
import app.util.isUserLoggedIn
import app.util.toPlainValue
import java.util.Locale
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import tv.accedo.one.app.R
import tv.accedo.one.app.authentication.AuthenticationActivity
import tv.accedo.one.app.cast.CastViewModel
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.app.user.UserAssetsType
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionAddToFavorites
import tv.accedo.one.core.model.OneActionAuthenticate
import tv.accedo.one.core.model.OneActionEmail
import tv.accedo.one.core.model.OneActionItemAction
import tv.accedo.one.core.model.OneActionLogin
import tv.accedo.one.core.model.OneActionNavigate
import tv.accedo.one.core.model.OneActionNavigateExternalLink
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionNavigateMissingPage
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.OneActionPurchase
import tv.accedo.one.core.model.OneActionRegister
import tv.accedo.one.core.model.OneActionRemoveFromFavorites
import tv.accedo.one.core.model.OneActionSearch
import tv.accedo.one.core.model.OneActionSecondScreenLogin
import tv.accedo.one.core.model.OneActionShare
import tv.accedo.one.core.model.TrackableAction
import tv.accedo.one.core.model.content.ContentItem

/**
 * An [ViewFactory.ActionListener] that handles OneAction's and provides fragment creation from [OneActionNavigate].
 *
 * @see ViewFactory.ActionListener
 */
class NavigationListener private constructor(
    private val context: Context,
    private val configRepository: ConfigRepository,
    private val epgRepository: EpgRepository,
    private val navController: NavController,
    private val analytics: OneAnalytics,
    private val authRepository: AuthRepository,
    private val userDataStore: UserDataStore,
    private val userRepository: UserRepository,
    private val requestActivityForResult: ActivityResultRequester
) : ViewFactory.ActionListener {
    /**
     * Captured once at construction; play and purchase see this snapshot, while add and remove
     * read configRepository.getConfig() on every call.
     */
    private val config = configRepository.getS3Config()
    /**
     * Transition animations built once from the context and passed to the navigation calls this
     * listener makes (navigateTo and the purchase navigation).
     */
    private val navOptions = context.createTransitionAnimations()
    /**
     * Null when the context does not resolve to a FragmentActivity; the missing-page dialogs in
     * navigate are then skipped.
     */
    private val activity = context.getActivity() as? FragmentActivity
    /**
     * Prefers the context's own lifecycle scope, then the activity's, so launched coroutines are
     * cancelled with that lifecycle; GlobalScope is the last fallback, and its coroutines are tied
     * to no lifecycle.
     */
    private val scope: CoroutineScope = (context as? LifecycleOwner)?.lifecycleScope
        ?: (activity as? LifecycleOwner)?.lifecycleScope
        ?: GlobalScope
    /**
     * The observer registered by the most recent cast play, kept so the next cast play can
     * unregister it before adding its own; null until the first cast play.
     */
    private var castResultsObserver: Observer<Any?>? = null

    /**
     * Holds the injected dependencies shared by listeners, while create supplies the values that
     * differ per screen.
     */
    class Factory @Inject constructor(
        private val analytics: OneAnalytics,
        private val authRepository: AuthRepository,
        private val configRepository: ConfigRepository,
        private val userDataStore: UserDataStore,
        private val userRepository: UserRepository,
        private val epgRepositoryProvider: Provider<EpgRepository>,
    ) {
        fun create(
            context: Context,
            navController: NavController,
            requestActivityForResult: ActivityResultRequester
        ): NavigationListener {
            // The EpgRepository is taken from the provider on each create call, not when the
            // factory is built.
            return NavigationListener(
                context = context,
                configRepository = configRepository,
                epgRepository = epgRepositoryProvider.get(),
                navController = navController,
                analytics = analytics,
                authRepository = authRepository,
                userDataStore = userDataStore,
                userRepository = userRepository,
                requestActivityForResult = requestActivityForResult
            )
        }

    }

    /** Handles [action] in the global binding context. */
    fun dispatch(action: OneAction) = handleAction(action, GlobalBindingContext.current)

    /**
     * Companion helpers need no listener instance, so other code can resolve targets or build
     * fragments without dispatching an action.
     */
    companion object {

        // Plain-function wrapper that forwards to the extension resolveTarget, letting its binding
        // context default to the global one.
        fun resolveTarget(oneActionNavigate: OneActionNavigate, application: Context, navConfig: ConfigRepository, epgRepository: EpgRepository) =
            oneActionNavigate.resolveTarget(application, navConfig, epgRepository)

        /**
         * Tries to create a Fragment from an [OneActionNavigate] action.
         * @return the fragment, or null if it can't be created
         */
        fun OneActionNavigate.createFragment(
            context: Context,
            navController: NavController,
            configRepository: ConfigRepository,
            epgRepository: EpgRepository,
            bindingContext: BindingContext = GlobalBindingContext.current
        ) : Fragment? {
            // A null target ends the function with null before the nav graph is consulted.
            val (destinationId, destinationArgs) = resolveTarget(
                context,
                configRepository,
                epgRepository,
                bindingContext
            ) ?: return null

            // The Fragment class is taken from the destination in the nav graph
            val destination = navController.graph.findNode(destinationId) as?
                    FragmentNavigator.Destination ?: return null

            // Instantiated by reflection from the destination's class name, so the fragment class
            // needs a public no-argument constructor; the resolved bundle becomes its arguments.
            return (Class.forName(destination.className).newInstance() as Fragment)
                .apply { arguments = destinationArgs }
        }

        /**
         * Resolves the destination id and its arguments, or null if the target is unsupported or disabled.
         */
        fun OneActionNavigate.resolveTarget(
            context: Context,
            configRepository: ConfigRepository,
            epgRepository: EpgRepository,
            bindingContext: BindingContext = GlobalBindingContext.current): Pair<Int, Bundle?>? {
            // Config is read on every call here, unlike the snapshot held by listener instances.
            val config = configRepository.getS3Config()
            return when (this) {
                is OneActionNavigateInternal -> when {
                    // Feature-gated names (DOWNLOADS, IAP, FAVORITES, PROGRAM_LIST) match no
                    // branch when their feature is off and fall to else; for example "IAP" with
                    // IAP disabled yields null, which navigate turns into the missing-page dialog.
                    parameters.destination == "DOWNLOADS" && config.hasOfflineFeature(context) -> R.id.downloadsFragment to Bundle()
                    parameters.destination == "SEARCH" -> R.id.nav_search to SearchArgs().toBundle()
                    parameters.destination == "IAP" && config.hasEnabledIap() -> R.id.nav_iap to Bundle()
                    parameters.destination == "MORE" -> R.id.moreFragment to Bundle()
                    parameters.destination == "TERMS_AND_CONDITIONS" -> R.id.termsAndConditionsFragment to Bundle()
                    // WATCH_HISTORY and FAVORITES share one fragment; the UserAssetsType argument
                    // tells them apart.
                    parameters.destination == "WATCH_HISTORY" -> R.id.userAssetsFragment to UserAssetsFragmentArgs(UserAssetsType.WATCH_HISTORY).toBundle()
                    parameters.destination == "FAVORITES" && config.hasEnabledFavorites() -> R.id.userAssetsFragment to UserAssetsFragmentArgs(UserAssetsType.FAVORITES).toBundle()
                    parameters.destination == "PROGRAM_LIST" && config.hasProgramListSchedule() -> R.id.nav_epgFragment to Bundle()
                    // The diagnostic destinations are not checked against config.
                    parameters.destination == "DIAGNOSTIC" -> R.id.diagnosticDialogFragment to Bundle()
                    parameters.destination == "DIAGNOSTIC_PLATFORM_DETAILS" -> R.id.diagnosticPlatformDetailsFragment to Bundle()
                    parameters.destination == "DIAGNOSTIC_UI_TEST" -> R.id.diagnosticUiTestFragment to Bundle()
                    parameters.destination == "DIAGNOSTIC_PAGE_TEST" -> R.id.diagnosticPageTestFragment to Bundle()
                    parameters.destination == "DIAGNOSTIC_DEEPLINK_TEST" -> R.id.diagnosticDeeplinkTestFragment to Bundle()
                    parameters.destination == "DIAGNOSTIC_IAP_TEST" -> R.id.diagnosticIapTestFragment to Bundle()
                    else -> null
                }
                is OneActionNavigatePage -> {
                    // The alias may contain binding templates, so it is resolved before being
                    // looked up in the configured pages map.
                    val pageAlias = bindingContext.resolve(parameters.pageAlias)
                    // The page id configured for the alias wins, otherwise the pageId parameter is used
                    val pageId = configRepository.getConfig().pages[pageAlias]
                        ?: bindingContext.resolve(parameters.pageId)
                    // objectId and objectType stay null when the action carries no navigation
                    // context; otherwise they are the resolved template values.
                    val objectId = parameters.navigationContext?.let { bindingContext.resolve(it.objectId ?: "") }
                    val objectType = parameters.navigationContext?.let { bindingContext.resolve(it.objectType ?: "") }
                    val itemSearchParams = parameters.navigationContext?.objectSearchParams
                    // The binding context's item is passed only when the navigation context is
                    // missing or either resolved value is empty; with a full objectId and
                    // objectType the page loads its own object and item is null.
                    val item = if(parameters.navigationContext == null || objectId == "" || objectType == "") {
                        // Without a complete navigation context, fall back to the item of the current binding context
                        bindingContext.data["item"] as? ContentItem
                    } else
                        null
                    // An empty page id gives null, which navigate reports with the missing-page
                    // dialog.
                    if ((pageId).isNotEmpty()) {
                        R.id.nav_page to PageFragmentArgs(pageId, objectId, objectType, itemSearchParams, item).toBundle()
                    } else null
                }
                is OneActionNavigateMissingPage -> null
                else -> null
            }
        }
    }

    /**
     * Error dialogs need a FragmentActivity; with any other context the failure is only logged.
     */
    override fun handleApiError(errorResource: ApiResult.Failure<*>) {
        when (val activity = context.getActivity()) {
            is FragmentActivity -> activity.showResourceErrorDialog(configRepository, errorResource)
            else -> Logger.e(errorResource.reason, "NavigationListener not in an activity, not showing $errorResource.")
        }
    }

    /**
     * Every action passes through here, including those decoded by itemAction, so the global
     * "action" dictionary and analytics are refreshed for each one before dispatch.
     */
    override fun handleAction(oneAction: OneAction, bindingContext: BindingContext) {
        val item = bindingContext.data["item"] as? ContentItem
        // Publish the current action for bindings, resetting page and container first
        GlobalBindingContext.update(createDictionary("action", mapOf("page" to null, "container" to null)))
        // screen, page and container are read from the caller's context so they can be republished
        // under "action" for bindings.
        val screen = bindingContext.data["screen"]
        val page = bindingContext.data["page"]
        val container = bindingContext.data["container"]

        // The configured HOME page id, compared below with the current page's component id to set
        // isHomePage.
        val homePageId = configRepository.getConfig().pages["HOME"]
        val pageComponentId = if ("page.componentId".contains("{{")) bindingContext.resolve("page.componentId") else "page.componentId"
        // findByPath walks the binding data one dot-separated key at a time.
        val currentPageId = bindingContext.data.findByPath(pageComponentId.split(".")) as? String
        // Replaces the earlier reset with the full action dictionary; fromUser is always set to
        // true at this point.
        GlobalBindingContext.update(
            createDictionary("action",
                mapOf(
                    "screen" to screen,
                    "page" to page,
                    "container" to container,
                    "item" to item,
                    "isHomePage" to (homePageId == (currentPageId ?: "")),
                    "fromUser" to true
                )
            )
        )
        // This local BindingContext shadows the Android context field for the rest of
        // handleAction; handlers receive this merged context, while their own Android calls still
        // use the field.
        val context = GlobalBindingContext.withContext(bindingContext)

        // Analytics is sent only for trackable actions raised on an item that has an index.
        if (oneAction is TrackableAction && item?.index != null) {
            try {
                // Round-trips the action through JSON to get a JsonObject, then plain values, so
                // it can sit under "action" in the analytics context.
                val actionJson = JsonProvider.json.encodeToString(OneAction.serializer(), oneAction)
                val actionDictionary = JsonProvider.json.decodeFromString(JsonObject.serializer(), actionJson)
                val result = context.extend(createDictionary("action", actionDictionary.toPlainValue()))
                analytics.track("action.item.select", result)
            } catch (e: Exception) {
                Logger.e(e, "Failed to serialize action: $oneAction")
            }
        }
        // Branches are tested in order, so external links are matched before the general navigate
        // branch; any other type is logged and dropped.
        when (oneAction) {
            is OneActionNavigateExternalLink -> openLink(oneAction)
            is OneActionNavigate -> navigate(oneAction, context)
            is OneActionPlay -> play(oneAction, context)
            is OneActionShare -> share(oneAction, context)
            is OneActionAuthenticate -> authenticate(oneAction, context)
            is OneActionSearch -> search(oneAction)
            is OneActionPurchase -> purchase(oneAction, context)
            is OneActionAddToFavorites -> add(oneAction, context)
            is OneActionRemoveFromFavorites -> remove(oneAction, context)
            is OneActionEmail -> sendEmail(oneAction, context)
            is OneActionItemAction -> itemAction(oneAction, context)
            else -> Logger.w("Unrecognized action, ignoring: $oneAction.")
        }
    }

    private fun navigate(action: OneActionNavigate, bindingContext: BindingContext) {
        // These three internal destinations have no nav-graph target; they are redirected to the
        // authentication flow, with REGISTER as the remaining case.
        if(action is OneActionNavigateInternal && action.parameters.destination in listOf("LOGIN", "REGISTER", "SECOND_SCREEN_LOGIN")){
            this.authenticate(when(action.parameters.destination) {
                "LOGIN" -> OneActionLogin.instance()
                "SECOND_SCREEN_LOGIN" -> OneActionSecondScreenLogin.instance()
                else -> OneActionRegister.instance()
            }, bindingContext)
        } else if(action is OneActionNavigateMissingPage) {
            Logger.w("Showing missing page dialog. This may happen due to unregistered deeplink opening.")
            activity?.let{ it.showMissingPageDialog() }
        } else {
            // An unresolved target shows the missing-page dialog and returns without navigating.
            val (destinationId, destinationArgs) = action.resolveTarget(context, configRepository, epgRepository, bindingContext) ?: run {
                Logger.w("Navigation target unsupported, or disabled: $action. Showing missing page dialog.")
                activity?.let{ it.showMissingPageDialog() }
                return
            }

            // Goes through navigateTo, so repeating the current destination with the same
            // arguments is ignored.
            navController.navigateTo(destinationId, destinationArgs, navOptions)
        }
    }

    /**
     * Navigates to the given destination, unless it is already the current
     * destination with equal arguments.
     */
    private fun NavController.navigateTo(
        destinationId: Int,
        destinationArgs: Bundle?,
        navOptions: NavOptions?
    ) {
        // Missing argument bundles count as empty so the equality check can still compare them.
        val currentBackStackArgs = currentBackStackEntry?.arguments ?: Bundle()
        val destinationArguments = destinationArgs ?: Bundle()
        // Navigation is skipped only when both the destination id and the arguments match;
        // searching the same query twice is ignored, a different query navigates.
        if (destinationId == currentBackStackEntry?.destination?.id
            && destinationArguments.bundlesEqual(currentBackStackArgs, true)) {
            // The resource name is looked up only so the log is readable.
            val destinationName = context.resources.getResourceName(destinationId)
            Logger.i("Navigation target is the same as current. Ignoring navigation to $destinationName with targetArgs: $destinationArguments")
        } else {
            navigate(destinationId, destinationArguments, navOptions)
        }
    }

    /**
     * Runs on the main dispatcher; only the evaluation of template parameters is moved to
     * Dispatchers.Default.
     */
    private fun openLink(link: OneActionNavigateExternalLink) = scope.launch(Dispatchers.Main) {
        val resolvedTemplateParameters = withContext(Dispatchers.Default) {
            // Each template parameter becomes a dictionary keyed by its key, holding its value
            // evaluated against the global binding context.
            link.parameters.templateParameters.map {
                it.key.createDictionary(GlobalBindingContext.evaluate(it.value))
            }
        }
        // The link is resolved only against these parameters, not against the caller's binding
        // context.
        val linkContext = BindingContext(*resolvedTemplateParameters.toTypedArray())
        val url = linkContext.resolve(link.parameters.link)

        // On Android TV the link is shown in a QR code dialog; elsewhere it opens in a Custom Tab.
        if (context.isAndroidTv) {
            val qrCodeUrl = try {
                // toHttpUrl throws IllegalArgumentException on a malformed URL, which is caught
                // below; each resolved parameter is added as a query parameter, with non-string
                // values passed as null.
                val urlBuilder = link.parameters.qrCodeUrl.toHttpUrl().newBuilder()
                resolvedTemplateParameters.forEach {
                    urlBuilder.addQueryParameter(it.rootKey, it.dictionary as? String)
                }
                urlBuilder.build().toString()
            } catch (e: IllegalArgumentException) {
                Logger.w("Can not use qrCodeUrl, as the qrCodeUrl was malformed: $e")
                // A malformed qrCodeUrl yields null, and the dialog is still shown with the
                // resolved link.
                null
            }
            val frameActivity = context.getActivity() as? FragmentActivity
            // Without a FragmentActivity no dialog is shown and nothing else happens.
            if (frameActivity != null) {
                frameActivity.showQrCodeDialog(link = url, qrCodeUrl = qrCodeUrl)
            }
        } else {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(context, Uri.parse(url))
        }
    }

    /**
     * Chooses between casting and the local player; both paths may later open the parent detail
     * page of a trailer.
     */
    private fun play(play: OneActionPlay, bindingContext: BindingContext) {
        val itemId = bindingContext.resolve(play.parameters.itemId)
        val itemType = bindingContext.resolve(play.parameters.itemType)
        val itemSearchConfig = play.parameters.itemSearchParams
        val activity = context.getActivity() as? FragmentActivity

        // An item id that resolves to empty stops playback before any casting or player check.
        if (itemId.isEmpty()) {
            Logger.w("Play action itemId '${play.parameters.itemId}' resolved to empty string for: $play")
            return
        }

        // Casting takes over only when cast is enabled in the snapshot config, the activity
        // exposes a cast view model and a cast session is active; the local player is then not
        // started.
        if (config.hasEnabledCast() && activity is HasCastViewModel && activity.castViewModel.isCasting()) {
            val viewModel = (activity as HasCastViewModel).castViewModel

            // Observed with the activity as lifecycle owner. Once a trailer's playback descriptor
            // is fetched, the parent's detail page is opened and subtype serves as the page alias.
            // The observer of a previous play action is replaced.
            castResultsObserver?.let { viewModel.castResults().removeObserver(it) }
            // Reacts only to a fetched playback descriptor for a current item flagged as a
            // trailer; all other results are ignored.
            val observer = Observer<Any?> { result ->
                if (result is CastViewModel.CastResult.PlaybackDescriptorFetched &&
                    result.state == CastViewModel.CastResult.State.PLAYBACK_DESCRIPTOR_FETCHED &&
                    viewModel.currentItem()?.isTrailer == true
                ) {
                    viewModel.currentItem()?.let {
                        Logger.i("Trailer casting started, opening detail page of ${it.title}: " +
                                "pageAlias=${it.subtype ?: ""} objectId=${it.parentId} objectType=${it.parentType}")
                        navigate(
                            OneActionNavigatePage.instance(
                                pageAlias = it.subtype ?: "",
                                objectId = it.parentId,
                                objectType = it.parentType
                            ), bindingContext
                        )
                    }
                }
            }
            castResultsObserver = observer
            // The observer is registered before startCast is called and follows the activity's
            // lifecycle.
            viewModel.castResults().observe(activity, observer)

            viewModel.startCast(itemId, itemType, itemSearchConfig)
            return
        }

        // The local player needs the video player feature enabled in the snapshot config.
        if (!config.hasEnabledVideoPlayer()) {
            Logger.w("No player enabled in runtime config. Play action ignored.")
            return
        }

        val intent = VideoPlayerActivity.createIntent(context, itemId, itemType, itemSearchConfig)
        // In picture-in-picture mode the player is started directly and no result is awaited, so
        // the trailer follow-up does not happen on this path.
        if(VideoPlayerActivity.isInPictureInPictureMode()) {
            context.startActivity(intent)
        } else {
            // Otherwise the player runs through the result requester, and this coroutine suspends
            // until the player returns its result.
            scope.launch(Dispatchers.Main) {
                // Playback extras are read from the result; missing data or extras fall through to
                // the warning below.
                requestActivityForResult.launch(intent).data?.let {
                    VideoPlayerActivity.readPlaybackResultExtras(it)
                }?.let {
                    // Open the detail page once a trailer has ended
                    if(it.isTrailer) {
                        Logger.i("Trailer ended, opening detail page of ${it}")
                        navigate(
                            OneActionNavigatePage.instance(
                                pageAlias = it.subtype,
                                objectId = it.parentId,
                                objectType = it.parentType
                            ), bindingContext
                        )
                    }
                } ?: Logger.w("PlaybackResult.data is null or 'extra_playback_result' is not present in it.")
            }
        }

        // Locale.ROOT keeps the lowercasing independent of the device locale, for example a
        // Turkish locale would otherwise change "I"; this line only feeds the debug log.
        val type = itemType.toLowerCase(Locale.ROOT)
        Logger.d("DEEPLINK: ${context.getString(R.string.app_scheme)}:/playback/${type}/${itemId}")
    }

    private fun share(share: OneActionShare, bindingContext: BindingContext) {
        val text = share.parameters.text
        // Free text, when present, is shared as-is; otherwise a URL is chosen and wrapped in
        // translated title and description strings.
        val (titleStr, descriptionStr, shareContext) = when {
            !text.isNullOrBlank() -> {
                // The text path shares the resolved text as title, with the app name from binding
                // data as description, defaulting to empty.
                val textContext = bindingContext.extend(createDictionary("text", text))
                val title = bindingContext.resolveOrDefault(text, text)
                val appNamePath = if ("app.name".contains("{{")) bindingContext.resolve("app.name") else "app.name"
                val description = bindingContext.data.findByPath(appNamePath.split(".")) as? String ?: ""
                Triple(title, description, textContext)
            }
            else -> {
                /*
                  Top priority: item refsShare
                  Then: link alias, falling back to the link parameter
                  Otherwise: a details deep link of the item
                */
                val alias = share.parameters.linkAlias
                // linkAlias wins over link whenever it is non-null.
                val url = alias ?: share.parameters.link
                val item = when(val it = bindingContext.data["item"]) {
                    is ContentItem -> it
                    else -> null
                }
                val refsShare = item?.refsShare
                val selectedUrl: Any = when {
                    !refsShare.isNullOrEmpty() -> {
                        bindingContext.resolve(refsShare)
                    }
                    !url.isNullOrEmpty() -> {
                        // Dynamically replace all template parameters before using them
                        val resolvedAlias = bindingContext.resolveOrDefault(url, url)
                        resolvedAlias
                    }
                    else -> {
                        val domain = context.getString(R.string.deep_link_authority)

                        val path = Uri.Builder()
                            .scheme("https").authority(domain)
                            .appendEncodedPath(bindingContext.resolve("details/{{item.subtype | downcase}}/{{item.type | downcase}}/{{item.id}}"))
                            .build()

                        path
                    }
                }
                // The selected URL is exposed as "url" so the translated share strings can
                // reference it.
                val urlContext = bindingContext.extend(createDictionary("url", selectedUrl))
                val title = urlContext.translate("share.socialShare")
                val description = urlContext.translate("share.socialSelector")
                Triple(title, description, urlContext)
            }
        }
        // The share intent is wrapped in a chooser titled by the description; analytics is sent
        // afterwards with the context used for the chosen branch.
        context.startActivity(ShareIntents.createShareIntent(titleStr).createChooserIntent(descriptionStr))
        analytics.track("action.share", shareContext)
    }

    /**
     * Runs in the listener's scope, so logout and analytics waiting happen inside a coroutine.
     */
    private fun authenticate(authenticate: OneActionAuthenticate, bindingContext: BindingContext) = scope.launch {
        // For a logged-in user the action acts as a logout toggle, unless it came from a deep
        // link, which always opens the authentication screen.
        if(!authenticate.isFromDeeplink && userDataStore.getAuthState() == AuthState.LOGGED_IN){
            analytics.track("action.logout", bindingContext)
            analytics.awaitForIdle(1024)
            authRepository.logout()
        }
        else {
            // The tab name picks the screen opened in AuthenticationActivity; any subtype other
            // than login or second-screen login opens registration.
            val tab = when(authenticate) {
                is OneActionLogin -> "LOGIN"
                is OneActionSecondScreenLogin -> "SECOND_SCREEN_LOGIN"
                else -> "REGISTER"
            }

            val itemIdPath = if ("item.id".contains("{{")) bindingContext.resolve("item.id") else "item.id"
            // The current item's id and entitlement tags go along so the authentication flow can
            // filter by them; tags are read only when stored as an ArrayList.
            val filteringItemId = bindingContext.data.findByPath(itemIdPath.split(".")) as? String
            val entitlementTagsPath = if ("item.video.entitlementTags".contains("{{")) bindingContext.resolve("item.video.entitlementTags") else "item.video.entitlementTags"
            val entitlementTags: Array<String>? = (bindingContext.data.findByPath(entitlementTagsPath.split(".")) as? ArrayList<String>)?.toTypedArray()
            AuthenticationActivity.start(context, tab, filteringItemId, entitlementTags)
        }
    }

    /**
     * Checked against the config snapshot taken when the listener was built.
     */
    private fun purchase(purchase: OneActionPurchase, bindingContext: BindingContext) {
        if (config.hasEnabledIap()) {
            // Values carried on the action take precedence; the binding context's item id and
            // entitlement tags are only fallbacks.
            val filteringItemId = purchase.itemId
                ?: bindingContext.data.findByPath((if ("item.id".contains("{{")) bindingContext.resolve("item.id") else "item.id").split(".")) as? String
            val entitlementTags = purchase.entitlementTags
                ?: (bindingContext.data.findByPath((if ("item.video.entitlementTags".contains("{{")) bindingContext.resolve("item.video.entitlementTags") else "item.video.entitlementTags").split(".")) as? ArrayList<String>)?.toTypedArray()
            // Navigates directly, without the duplicate check in navigateTo.
            navController.navigate(
                R.id.nav_iap,
                IapArgs(filteringItemId, entitlementTags).toBundle(),
                navOptions
            )
        } else {
            Logger.w("IAP disabled in runtime config. Purchase action ignored.")
        }
    }

    /**
     * Checks run in order: connectivity, then login, then the network request; each failed check
     * returns early.
     */
    private fun add(favorites: OneActionAddToFavorites, bindingContext: BindingContext) {
        val activity = context.getActivity() as? FragmentActivity

        // The connectivity check needs an activity; without one it is skipped and the request
        // still goes ahead.
        if (activity != null && !activity.isNetworkConnected()) {
            activity.showErrorDialog(
                titleKey = "favorites.networkConnection.title",
                messageKey = "favorites.networkConnection.message"
            )
            return
        }

        // With accounts enabled, a logged-out user is sent to the login screen and the favorite is
        // not added.
        if (configRepository.getS3Config().hasEnabledAccounts() && !bindingContext.isUserLoggedIn()) {
            AuthenticationActivity.start(context, "LOGIN")
            return
        }

        scope.launch(Dispatchers.Main) {
            // The repository call runs on the IO dispatcher; only a success is tracked, and
            // failures are not reported here.
            val result = withContext(Dispatchers.IO) {
                userRepository.addFavorite(
                    bindingContext.resolve(favorites.parameters.itemId),
                    bindingContext.resolve(favorites.parameters.itemType)
                )
            }

            if (result is ApiResult.Success) {
                analytics.track("action.favoritesAdd", bindingContext)
            }
        }
    }

    /**
     * Same checks and order as add, but calls removeFavorite and tracks a removal event.
     */
    private fun remove(favorites: OneActionRemoveFromFavorites, bindingContext: BindingContext) {
        val activity = context.getActivity() as? FragmentActivity

        if (activity != null && !activity.isNetworkConnected()) {
            activity.showErrorDialog(
                titleKey = "favorites.networkConnection.title",
                messageKey = "favorites.networkConnection.message"
            )
            return
        }

        if (configRepository.getS3Config().hasEnabledAccounts() && !bindingContext.isUserLoggedIn()) {
            AuthenticationActivity.start(context, "LOGIN")
            return
        }

        scope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                userRepository.removeFavorite(
                    bindingContext.resolve(favorites.parameters.itemId),
                    bindingContext.resolve(favorites.parameters.itemType)
                )
            }

            if (result is ApiResult.Success) {
                analytics.track("action.favoritesRemove", bindingContext)
            }
        }
    }

    private fun sendEmail(email: OneActionEmail, bindingContext: BindingContext) {
        // message/rfc822 narrows the targets to email apps; EXTRA_EMAIL takes a String array, so
        // the single recipient is wrapped in one.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(bindingContext.resolveOrDefault(email.parameters.recipient, "")))
            putExtra(Intent.EXTRA_SUBJECT, bindingContext.resolveOrDefault(email.parameters.subject, ""))
            putExtra(Intent.EXTRA_TEXT, bindingContext.resolveOrDefault(email.parameters.message, ""))
        }
        // When no app can handle the intent, the ActivityNotFoundException is caught and only
        // logged.
        try {
            context.startActivity(Intent.createChooser(intent, bindingContext.translate("settings.feedback.title")))
        } catch (e: ActivityNotFoundException) {
            Logger.w("There are no email clients installed")
        }
    }

    /**
     * Reads an action stored as a map at a binding-data path, decodes it into a OneAction and
     * dispatches it through handleAction.
     */
    private fun itemAction(itemAction: OneActionItemAction, bindingContext: BindingContext) {
        val path = itemAction.parameters.path
        val pathResolved = if (path.contains("{{")) bindingContext.resolve(path)  else path
        // A missing path or a non-map value becomes an empty map, which is rejected just below.
        val action = bindingContext.data.findByPath(pathResolved.split(".")) as? Map<*, *> ?: mapOf<String, Any>()
        if (action.isEmpty()) {
            Logger.w("Can not find ItemAction's path ( $path ) in the bindingContext.")
            return
        }
        try {
            // The map is turned into JSON text so the OneAction serializer can decode it into a
            // concrete action type.
            val actionString = JSONObject(action as Map<*, *>).toString()
            // A decoded item action is refused, so nesting never goes more than one level deep.
            when (val oneAction = JsonProvider.json.decodeFromString(OneAction.serializer(), actionString)) {
                is OneActionItemAction -> Logger.w("Stop processing OneActionItemAction as it may cause infinite recursion")
                else -> {
                    Logger.d("Processing OneActionItemAction: $oneAction")
                    handleAction(oneAction, bindingContext)
                }
            }
        } catch (exc: Exception) {
            // Malformed JSON or an unknown action shape is logged and the action is dropped.
            Logger.e(exc, "Can not parse ItemAction: $action")
        }
    }

    private fun search(search: OneActionSearch) {
        // Uses navigateTo, so repeating the current search with the same query does nothing.
        navController.navigateTo(
            R.id.nav_search,
            SearchArgs(search.params.query).toBundle(),
            navOptions
        )
    }
}
