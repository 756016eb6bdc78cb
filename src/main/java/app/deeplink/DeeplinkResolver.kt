/*
 * Turns the URI carried by an incoming Intent into a OneAction and passes it to a callback, or
 * opens plain web links in a browser. A lazily built UriMatcher sorts paths under any authority
 * into four codes: pages, details, playback, and the fixed routes in the companion map.
 * handleIntent runs on the main dispatcher and returns early unless configs are loaded and the
 * intent has data. It then builds the action for the matched code. For a collection with season or
 * episode parameters, the playback branch first asks the content repository and may navigate and
 * show a toast on its own. isDeeplink reuses the same matcher to say whether a URI matches any
 * pattern.
 */
package app.deeplink

import android.app.Application
import android.content.Intent
import android.content.UriMatcher
import android.net.Uri
import android.webkit.URLUtil
import android.widget.Toast
import app.api.ApiResult
import app.binding.createDictionary
import app.logging.Logger
import app.user2.UserDataStore
import app.user3.ConfigRepository
import app.user3.ContentRepository
import javax.inject.Inject
import app.user3.EpisodeNotFound
import app.user3.SeasonAndEpisodeNotFound
import app.util.getDefaultBrowserPackage
import app.util.hasSeasonOrEpisode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionLogin
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionNavigateMissingPage
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.OneActionPurchase
import tv.accedo.one.core.model.OneActionRegister
import tv.accedo.one.core.model.OneActionSearch
import tv.accedo.one.core.model.OneActionSecondScreenLogin

class DeeplinkResolver @Inject constructor(
    private val application: Application,
    private val configRepository: ConfigRepository,
    private val contentRepository: ContentRepository,
    private val userDataStore: UserDataStore,
) {

    /**
     * Codes are 1 page, 2 details, 3 playback and 4 named route, and "*" as authority accepts any
     * host; for example a path of page/home gives 1, while an unregistered path gives NO_MATCH and
     * falls to the else branch of handleIntent.
     */
    private val matcher: UriMatcher by lazy {
        UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("*", "page/*", 1)
            addURI("*", "page/*/*", 1)
            addURI("*", "details/*/*/*", 2)
            addURI("*", "details/*/*/*/*", 2)
            addURI("*", "playback/*/*", 3)
            addURI("*", "playback/*/*/*", 3)
            // Two-segment keys such as "one/login" register as two-segment patterns, so they match
            // only that exact path.
            for (path in routes.keys) addURI("*", path, 4)
        }
    }

    /**
     * Calls onAction at most once: not at all for early returns and web links, and once either
     * inside a not-found branch or at the end.
     */
    suspend fun handleIntent(intent: Intent?, onAction: (OneAction) -> Unit) =
        withContext(Dispatchers.Main) {
            // Deep links are only handled once the configs are initialized.
            if (configRepository.isLoaded().not()) return@withContext

            // Only intents carrying a URI are handled
            if (intent == null) return@withContext
            val uri = intent.data ?: return@withContext

            val action: OneAction? = when (matcher.match(uri)) {
                1 -> OneActionNavigatePage.instance(uri.pathSegments[1].uppercase())
                2 -> {
                    // The layout is details/type/tab/id, so "details/movie/info/42" gives type
                    // MOVIE, tab "info" and id "42"; a fifth segment is ignored.
                    val type = uri.pathSegments[1].uppercase()
                    val id = uri.pathSegments[3]
                    val tabCode = uri.pathSegments[2].lowercase()
                    OneActionNavigatePage.instance(objectType = type, objectId = id, pageAlias = tabCode)
                }

                3 -> {
                    var contentType = uri.pathSegments[1].lowercase()
                    var contentId = uri.pathSegments[2]
                    // A missing or non-numeric value becomes 0, so "?season=2" gives season 2 and
                    // episode 0.
                    val season = uri.getQueryParameter("season")?.toIntOrNull() ?: 0
                    val episode = uri.getQueryParameter("episode")?.toIntOrNull() ?: 0
                    val params = ItemSearchParams(season, episode)
                    // Check if this might be a TV_SHOW with specific season / episode.
                    if ("COLLECTION".equals(contentType, ignoreCase = true) &&
                        params.hasSeasonOrEpisode()
                    ) {
                        Logger.i("Searching for a specific content in a collection ($contentId): $params")
                        // This is a specific episode in an collection, locate the specific content.
                        // Note: This could be the full series.
                        val result =
                            contentRepository.findContentInCollection(contentId, params)
                        if (result is ApiResult.Success) {
                            // This is for a single episode. Update the play action parameters.
                            Logger.i("Content item found, updating play action parameters with: ${result.data}")
                            // The found item replaces the collection as the play target, while the
                            // original season and episode params are still passed on.
                            contentType = result.data.type
                            contentId = result.data.id
                        } else if (result is ApiResult.Failure) {
                            // contentType is still the lowercased collection type here, so
                            // pageAlias is "collection" in both not-found branches.
                            if (result.reason is EpisodeNotFound) {
                                // Properly navigate to the correct tab.
                                Logger.i("Episode not found. Opening collection page with the specific season tab.")
                                val nextAction = OneActionNavigatePage.instance(
                                    objectType = "TV_SHOW",
                                    objectId = contentId,
                                    pageAlias = contentType.lowercase(),
                                    objectSearchParams = params,
                                )
                                // Navigation is emitted before the toast, and the return below
                                // skips the final onAction, so the callback fires only once.
                                onAction(nextAction)

                                // Show error message.
                                val context = GlobalBindingContext.withElement(
                                    createDictionary(
                                        "itemSearchParams", params,
                                    )
                                )
                                // The text comes from the translation key, with the search params
                                // bound as itemSearchParams for the message to use.
                                Toast.makeText(
                                    application,
                                    context.tr("voiceSearch.results.episodeNotFound"),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@withContext
                            }
                            // Any other failure reason, like any other result type, falls through
                            // to play the original collection id with the params.
                            if (result.reason is SeasonAndEpisodeNotFound) {
                                Logger.i("Neither season nor episode found, opening collection page.")
                                val nextAction = OneActionNavigatePage.instance(
                                    objectType = "TV_SHOW",
                                    objectId = contentId,
                                    pageAlias = contentType.lowercase(),
                                )
                                onAction(nextAction)
                                // Unlike the episode case, this navigation carries no search
                                // params, so no season tab is chosen.
                                val context = GlobalBindingContext.withElement(
                                    createDictionary("itemSearchParams", params)
                                )
                                Toast.makeText(
                                    application,
                                    context.tr("voiceSearch.results.episodeAndSeasonNotFound"),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@withContext
                            }
                        }
                    }
                    OneActionPlay.instance(
                        videoId = contentId,
                        itemType = contentType,
                        itemSearchParams = params
                    )
                }

                4 -> {
                    val paths = uri.pathSegments
                    // A URI with no path segments ends handling without any action.
                    val path1 = paths.firstOrNull() ?: return@withContext
                    val path2 = if (paths.size > 1) paths[1] else ""
                    // Only "one" and "diagnostic" keys span two segments, so "one/login" looks up
                    // LOGIN and a bare "diagnostic" looks up DIAGNOSTIC; other prefixes use the
                    // first segment alone.
                    val path = if (path1 == "one" || path1 == "diagnostic") {
                        if (path2.isEmpty()) path1 else "$path1/$path2"
                    } else {
                        path1
                    }
                    // A path with no route ends handling; routes without a special case, such as
                    // FAVORITES or MORE, become internal navigation by their route name.
                    when (routes[path] ?: return@withContext) {
                        "LOGIN" -> OneActionLogin.instance(isFromDeeplink = true)
                        "SECOND_SCREEN_LOGIN" -> OneActionSecondScreenLogin.instance(isFromDeeplink = true)
                        "REGISTER" -> OneActionRegister.instance(isFromDeeplink = true)
                        "SEARCH" -> OneActionSearch.instance(query = uri.getQueryParameter("q") ?: "")
                        "IAP" -> {
                            // Either value may be null when its parameter is absent; "a,b" in
                            // entitlementTags splits into two tags.
                            val itemId = uri.getQueryParameter("itemId")
                            val entitlementTags = uri.getQueryParameter("entitlementTags")?.split(",")?.toTypedArray()
                            OneActionPurchase.instance(itemId, entitlementTags)
                        }
                        "DOWNLOADS" -> OneActionNavigateInternal.instance("DOWNLOADS")
                        else -> OneActionNavigateInternal.instance(routes[path]!!)
                    }
                }

                else -> {
                    // URIs that match no pattern are opened externally only if they are http or
                    // https; anything else becomes a missing-page action.
                    if (URLUtil.isHttpUrl(uri.toString()) || URLUtil.isHttpsUrl(uri.toString())) {
                        try {
                            val link: Uri = Uri.parse(uri.toString())
                            // Starting an activity from the Application context rather than an
                            // Activity requires FLAG_ACTIVITY_NEW_TASK.
                            val intent = Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // When no default browser package is found, the system resolves the
                            // VIEW intent itself.
                            application.getDefaultBrowserPackage()?.let { pkg ->
                                Logger.i("Found browser package name: $pkg")
                                intent.setPackage(pkg)
                            }
                            application.startActivity(intent)
                        } catch (e: Exception) {
                            // A failed launch, such as no activity to handle the link, is logged
                            // and not rethrown, and no action is emitted.
                            Logger.e(e)
                        }

                        return@withContext
                    } else {
                        Logger.w("Invalid url $uri")
                        OneActionNavigateMissingPage.instance()
                    }
                }
            }

            // Each branch that reaches this point has assigned a non-null action; the null cases
            // return earlier.
            onAction(action!!)
        }

    /**
     * Matches on patterns only, so it ignores whether configs are loaded and whether a named route
     * exists; for web links it returns false.
     */
    fun isDeeplink(intent: Intent?): Boolean {
        val uri = intent?.data
        return uri != null && matcher.match(uri) != UriMatcher.NO_MATCH
    }

    companion object {
        /**
         * Keys are URI paths, used both to register matcher patterns and for lookup; values are
         * route names. LOGIN, SECOND_SCREEN_LOGIN, REGISTER, SEARCH and IAP get their own actions,
         * and the rest become internal navigation.
         */
        private val routes = mapOf(
            "search" to "SEARCH",
            "favorites" to "FAVORITES",
            "settings" to "MORE",
            "program-list" to "PROGRAM_LIST",
            "history" to "WATCH_HISTORY",
            "terms-and-conditions" to "TERMS_AND_CONDITIONS",
            "purchase" to "IAP",
            "diagnostic" to "DIAGNOSTIC",
            "diagnostic/about" to "DIAGNOSTIC_PLATFORM_DETAILS",
            "diagnostic/ui-test" to "DIAGNOSTIC_UI_TEST",
            "diagnostic/page-test" to "DIAGNOSTIC_PAGE_TEST",
            "diagnostic/deeplink-test" to "DIAGNOSTIC_DEEPLINK_TEST",
            "one/login" to "LOGIN",
            "one/second-screen-login" to "SECOND_SCREEN_LOGIN",
            "one/register" to "REGISTER",
            "one/downloads" to "DOWNLOADS",
        )
    }
}
