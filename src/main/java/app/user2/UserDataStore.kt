/*
 * Keeps the user's session and per-item playback progress in two private SharedPreferences files
 * and publishes the user state through two StateFlows. Each user-state write runs under one mutex,
 * edits userPreferences, then calls readPreferences. readPreferences rebuilds a UserSession and an
 * auth state from storage, puts user and tve dictionaries into the global binding context, and
 * only then updates the flows. Getters return the last published snapshot without reading storage.
 * Playback progress is written outside the mutex and never shows up in the flows.
 */
package app.user2

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.binding.BindingContexts
import app.util.resolveKeyPath
import app.page.parser.PageResponseParser
import app.util.createUtcFormat
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import timber.log.Timber
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.Entitlements
import tv.accedo.one.core.model.Profile
import tv.accedo.one.core.model.Subscription
import tv.accedo.one.core.model.components.AuthResponse
import tv.accedo.one.core.model.content.PlaybackDescriptor

class UserDataStore(application: Application) {
    /**
     * Holds identity, tokens, expiration, favorites, JSON-encoded profile and entitlements, and
     * the prompt flag, under the names in Preference.
     */
    private val userPreferences = application.getSharedPreferences("${application.packageName}:user", Context.MODE_PRIVATE)
    /**
     * Holds only playback progress, as three suffixed keys per item.
     */
    private val progressPreferences = application.getSharedPreferences("${application.packageName}:progress", Context.MODE_PRIVATE)
    /**
     * Keeps each edit-then-reload sequence whole, so one writer's readPreferences cannot publish
     * another writer's half-applied edits.
     */
    private val mutex: Mutex = Mutex()
    /**
     * Used by setAnonymousUser and setUser to turn the expiration text into epoch milliseconds.
     */
    private val dateFormat = createUtcFormat()

    /**
     * Callers see an empty session and LOGGED_OUT until the first readPreferences completes.
     */
    private val userDataState: MutableStateFlow<UserSession> = MutableStateFlow(UserSession())
    private val authStateState: MutableStateFlow<AuthState> = MutableStateFlow(AuthState.LOGGED_OUT)

    val userDataFlow: StateFlow<UserSession> = userDataState
    val authStateFlow: StateFlow<AuthState> = authStateState

    init {
        // Load the persisted user state on startup
        GlobalScope.launch {
            readPreferences()
        }
    }

    /**
     * Wipes both files but carries the user id over, e.g. userId "u1" becomes previousUserId "u1",
     * and the reload then publishes an empty session and LOGGED_OUT.
     */
    internal suspend fun clear() {
        mutex.withLock {
            // The current user id survives the wipe as the previous user id
            val previousUserId = getUserData().userId
            // SharedPreferences applies clear() before the puts of the same editor, so the
            // previous user id survives the wipe.
            userPreferences.edit().clear().putString(Preference.PreviousUserId.key, previousUserId).apply()
            progressPreferences.edit().clear().apply()
            readPreferences()
        }
    }

    suspend fun dismissPreferencesPrompt() {
        mutex.withLock {
            // Stores false, so the next reload publishes preferencesPrompt = false.
            userPreferences.edit().putBoolean(Preference.Prompt.key, false).apply()
            readPreferences()
        }
    }

    fun getAuthState(): AuthState {
        return authStateState.value
    }

    suspend fun getPlaybackProgress(key: String): PlaybackDescriptor.Watched.Progress? = withContext(Dispatchers.IO) {
        val progressPercentageKey = "$key-percentage"
        val progressSecondsKey = "$key-seconds"
        val progressFinishedKey = "$key-finished"
        // Progress counts only when all three keys exist; if one is missing the result is null
        // rather than partly defaulted values.
        if (progressPreferences.contains(progressPercentageKey) &&
            progressPreferences.contains(progressSecondsKey) &&
            progressPreferences.contains(progressFinishedKey)) {
            val percentage = progressPreferences.getInt(progressPercentageKey, 0)
            val seconds = progressPreferences.getInt(progressSecondsKey, 0)
            val finished = progressPreferences.getBoolean(progressFinishedKey, false)
            return@withContext PlaybackDescriptor.Watched.Progress(percentage = percentage, seconds = seconds, finished = finished)
        } else {
            null
        }
    }

    fun getPreviousUserId(): String {
        // Returns "" when no earlier user was stored, for example before the first clear().
        return userPreferences.getString(Preference.PreviousUserId.key, "") ?: ""
    }

    fun getSubscriptions2(): List<Subscription> {
        return getUserData().entitlements.subscriptions
    }

    fun getUserData(): UserSession {
        return userDataState.value
    }


    fun isLoggedIn(): Boolean {
        return getAuthState() == AuthState.LOGGED_IN
    }

    /**
     * Writers call this with the mutex held. Missing strings become "", a missing expiration
     * becomes 0, and a missing favorites set becomes empty.
     */
    private suspend fun readPreferences() {
        val userId = userPreferences.getString(Preference.UserId.key, "") ?: ""
        val userEmail = userPreferences.getString(Preference.UserEmail.key, "") ?: ""

        val entitlements = withContext(Dispatchers.IO) {
            // Decoding runs on the IO dispatcher; a corrupt value is logged and deleted, so the
            // next read does not fail again.
            val entitlements: Entitlements? = try {
                userPreferences.getString(Preference.Entitlements.key, null)
                    ?.let { PageResponseParser.DEFAULT_JSON.decodeFromString<Entitlements>(it) }
            } catch (e: Exception) {
                Timber.e(e, "Unable to READ '${Entitlements::class}' from SharedPreference key '${Preference.Entitlements.key}'. Deleting key.")
                userPreferences.edit().remove(Preference.Entitlements.key).apply()
                null
            }
            return@withContext entitlements
        } ?: Entitlements()

        val profile = withContext(Dispatchers.IO) {
            val profile: Profile? = try {
                userPreferences.getString(Preference.Profile.key, null)
                    ?.let { PageResponseParser.DEFAULT_JSON.decodeFromString<Profile>(it) }
            } catch (e: Exception) {
                Timber.e(e, "Unable to READ '${Profile::class}' from SharedPreference key '${Preference.Profile.key}'. Deleting key.")
                userPreferences.edit().remove(Preference.Profile.key).apply()
                null
            }
            return@withContext profile
        } ?: Profile()

        // MVPD values are not part of UserSession; they reach consumers only through the tve
        // dictionary.
        val mvpdId = userPreferences.getString(Preference.MvpdId.key, "") ?: ""
        val mvpdName = userPreferences.getString(Preference.MvpdName.key, "") ?: ""
        val mvpdLogoUrl = userPreferences.getString(Preference.MvpdLogoUrl.key, "") ?: ""


        val authToken = userPreferences.getString(Preference.AuthToken.key, "") ?: ""
        val refreshToken = userPreferences.getString(Preference.RefreshToken.key, "") ?: ""
        val expiration = userPreferences.getLong(Preference.Expiration.key, 0)
        val favoriteItemIds = userPreferences.getStringSet(Preference.FavoriteItemIds.key, emptySet()) ?: emptySet()
        val prompt = userPreferences.getBoolean(Preference.Prompt.key, false)

        val newUserSession = UserSession(
            userId = userId,
            userEmail = userEmail,
            authToken = authToken,
            refreshToken = refreshToken,
            expiration = expiration,
            favoriteItemIds = favoriteItemIds.toList(),
            entitlements = entitlements,
            preferencesPrompt = prompt,
        )

        // All three must be non-empty. An anonymous user with both tokens but no userId is
        // LOGGED_OUT.
        val authState = if (userId.isNotEmpty() && refreshToken.isNotEmpty() && authToken.isNotEmpty()) {
            AuthState.LOGGED_IN
        } else {
            AuthState.LOGGED_OUT
        }

        val bindingElement = GlobalBindingContext

        // Carries the session id already in the global context into the new user dictionary;
        // anything other than a String becomes "".
        val sessionBinding = bindingElement.current.variables.resolveKeyPath("app.sessionId".split("."))
        // True as soon as at least one entitlement tag is granted.
        val isEntitled = entitlements.grantedEntitlementTags.isNotEmpty()
        // Extends the current global context with fresh user and tve dictionaries instead of
        // building a new one from scratch.
        bindingElement.setCurrent(bindingElement.current.withContext(
            BindingContexts.createBindingContext(
                BindingContexts.createDictionary("user", mapOf(
                    "id" to userId,
                    "email" to userEmail,
                    "isEntitled" to isEntitled,
                    "isLoggedIn" to (authState == AuthState.LOGGED_IN),
                    "favoriteItemIds" to newUserSession.favoriteItemIds,
                    "sessionId" to ((sessionBinding as? String) ?: ""),
                    "entitlements" to mapOf(
                        "canDownloadVideos" to entitlements.canDownloadVideos,
                        "grantedEntitlementTags" to entitlements.grantedEntitlementTags
                    ),
                    "profile" to profile
                )),
                BindingContexts.createDictionary("tve",
                    mapOf(
                        "mvpd" to mapOf(
                            "id" to mvpdId,
                            "name" to mvpdName,
                            "logoUrl" to mvpdLogoUrl
                        )
                    )
                )
            )
        ))

        // The binding context is updated first, so code that reacts to these flows already sees
        // the matching binding values.
        userDataState.value = newUserSession
        authStateState.value = authState
    }

    /**
     * Removes the stored userId and email and saves the new tokens. The reload therefore reports
     * LOGGED_OUT while profile, entitlements and favorites stay stored.
     */
    internal suspend fun setAnonymousUser(authResponse: AuthResponse) {
        return mutex.withLock {
            userPreferences.edit()
                .remove(Preference.UserId.key)
                .remove(Preference.UserEmail.key)
                .remove(Preference.RefreshToken.key)
                .putString(Preference.AuthToken.key, authResponse.token)
                .putString(Preference.RefreshToken.key, authResponse.refreshToken)
                .putLong(Preference.Expiration.key, try { dateFormat.parse(authResponse.expiration)?.time ?: 0L } catch (e: Exception) { 0L })
                .apply()

            readPreferences()
        }
    }

    /**
     * Only the entitlements JSON changes; the reload updates isEntitled and the entitlement values
     * in the binding context.
     */
    internal suspend fun setEntitlement(entitlements: Entitlements) {
        return mutex.withLock {
            userPreferences.edit()
                .putString(Preference.Entitlements.key, withContext(Dispatchers.IO) {
                    PageResponseParser.DEFAULT_JSON.encodeToString(entitlements)
                })
                .apply()

            readPreferences()
        }
    }

    internal suspend fun setFavoriteItemIds(favoriteItemIds: List<String>) {
        return mutex.withLock {
            // Stored as a set, so duplicates collapse: ["a","b","a"] becomes {"a","b"}, and the
            // reload lists it in the set's iteration order.
            userPreferences.edit()
                .putStringSet(Preference.FavoriteItemIds.key, favoriteItemIds.toSet())
                .apply()

            readPreferences()
        }
    }

    /**
     * Key "m1" writes "m1-percentage", "m1-seconds" and "m1-finished" and removes any bare "m1"
     * value. It takes no mutex and leaves the flows unchanged.
     */
    suspend fun setPlaybackProgress(key: String, progress: PlaybackDescriptor.Watched.Progress) {
        withContext(Dispatchers.IO) {
            progressPreferences.edit()
                .remove(key)
                .putInt("$key-percentage", progress.percentage)
                .putInt("$key-seconds", progress.seconds)
                .putBoolean("$key-finished", progress.finished)
                .apply()
        }
    }

    suspend fun setPlaybackProgress(progresses: Map<String, PlaybackDescriptor.Watched.Progress>) {
        withContext(Dispatchers.IO) {
            // All items go through one editor and one apply(), so the whole batch is committed
            // together.
            progressPreferences.edit().run {
                progresses.forEach { (key, progress) ->
                    remove(key)
                    putInt("$key-percentage", progress.percentage)
                    putInt("$key-seconds", progress.seconds)
                    putBoolean("$key-finished", progress.finished)
                }
                apply()
            }
        }
    }

    /**
     * SharedPreferences treats putString with null as a removal, so a null email is read back as
     * "".
     */
    internal suspend fun setProfile(userId: String, email: String?, profile: Profile) {
        return mutex.withLock {
            // Sets identity and profile only; tokens are left as they are, so the auth state
            // changes only if the userId alone was missing.
            userPreferences.edit()
                .putString(Preference.UserId.key, userId)
                .putString(Preference.UserEmail.key, email)
                .putString(Preference.Profile.key, withContext(Dispatchers.IO) {
                    PageResponseParser.DEFAULT_JSON.encodeToString(profile)
                })
                .apply()

            readPreferences()
        }
    }

    internal suspend fun setUser(authResponse: AuthResponse) {
        return mutex.withLock {
            // When mvpd is null, putString(null) removes the three MVPD keys and the reload gives
            // "" for each. The stored email and profile are left as they are.
            userPreferences.edit()
                .putString(Preference.UserId.key, authResponse.principal.userId)
                .putString(Preference.MvpdId.key, authResponse.principal.mvpd?.id)
                .putString(Preference.MvpdName.key, authResponse.principal.mvpd?.name)
                .putString(Preference.MvpdLogoUrl.key, authResponse.principal.mvpd?.logoUrl)
                .putString(Preference.AuthToken.key, authResponse.token)
                .putString(Preference.RefreshToken.key, authResponse.refreshToken)
                .putLong(Preference.Expiration.key, try { dateFormat.parse(authResponse.expiration)?.time ?: 0L } catch (e: Exception) { 0L })
                .putBoolean(Preference.Prompt.key, authResponse.preferences.prompt)
                .apply()

            readPreferences()
        }
    }

    /**
     * The key strings are the names stored on disk; renaming one cuts off values already saved
     * under the old name.
     */
    sealed class Preference(val key: String) {
        object UserId : Preference("userId")
        object UserEmail : Preference("userEmail")

        object MvpdId: Preference("mvpdId")
        object MvpdName: Preference("mvpdName")
        object MvpdLogoUrl: Preference("mvpdLogoUrl")

        object AuthToken : Preference("authToken")
        object RefreshToken : Preference("refreshToken")
        object Expiration : Preference("expiration")
        object FavoriteItemIds: Preference("favoriteItemIds")
        object Profile : Preference("profile")
        object Entitlements : Preference("entitlements")
        object PreviousUserId: Preference("previousUserId")
        object Prompt: Preference("preferencesPrompt")
    }

    companion object {
    }
}
