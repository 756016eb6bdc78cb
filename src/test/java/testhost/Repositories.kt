/*
 * Builds the app's repositories through AppModule's provider functions. Each is a lazy property,
 * so only what a test touches is made, and all of them share one OkHttp client, one user store and
 * one service factory. Where two repositories need each other, one side gets a javax Provider, so
 * the link is read only when it is used.
 */
package testhost

import android.app.Application
import app.api.NetworkResponseHandler
import app.di.AppModule
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.UserRepository
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/**
 * The repositories as AppModule builds them, each made on first use, against the server that
 * `app.api.baseUrl` names (start it first, e.g. with [AppHost.serve]).
 */
class Repositories(
    val app: Application,
    private val okHttp: OkHttpClient = OkHttpClient(),
    private val now: () -> Long = { System.currentTimeMillis() },
    val userDataStore: UserDataStore = UserDataStore(app),
    private val iapPlugin: Provider<IapPlugin> = Provider { null },
) {
    val variation by lazy { AppModule.provideServiceVariation(app, AppModule.provideApiBaseUrl(app)) }
    val parser by lazy { AppModule.providePageParser(app) }
    val factory by lazy { AppModule.provideServiceFactory(AppModule.provideConverterFactory(parser), variation, okHttp) }
    val settings by lazy { SettingsStore(app) }
    // The handler holds Providers of users and auth because both of them take the handler while
    // being built; reading users directly inside an initializer that auth started would run auth's
    // initializer again.
    val handler by lazy { NetworkResponseHandler(app, Provider { users }, Provider { auth }) }
    val auth: AuthRepository by lazy {
        // Provider { now() } calls the clock on every get, so the repository sees the current time
        // rather than the time it was built.
        AppModule.provideAuthRepository(AppModule.provideAuthApi(factory), userDataStore, Provider { users }, handler, Provider { now() })
    }
    val users: UserRepository by lazy {
        AppModule.provideUserRepository(app, AppModule.provideUserApi(factory), userDataStore, auth, handler, iapPlugin)
    }
    val config by lazy {
        AppModule.provideConfigRepository(app, handler, AppModule.provideConfigApi(factory), AppModule.provideSecureFileStorage(app), settings, variation)
    }
    val content by lazy { AppModule.provideContentRepository(AppModule.providePaginatedApi(factory), auth, handler) }
    val playback by lazy { AppModule.providePlaybackRepository(AppModule.providePlaybackApi(factory), auth, handler) }
    val epg by lazy { AppModule.provideEpgRepository(AppModule.providePaginatedApi(factory), handler) }
    val dynamicUi by lazy { AppModule.provideDynamicUiRepository(app, AppModule.providePageApi(factory), handler) }
    // The plugin loader reaches analytics through a Provider because analytics takes plugins in
    // its own initializer.
    val plugins by lazy { AppModule.providePluginLoader(app, config, content, playback, settings, Provider { analytics }, Provider { now() }) }
    val analytics: OneAnalytics by lazy { AppModule.provideOneAnalytics(settings, plugins, config) }

    /** Signs [email] in at the server. */
    fun login(email: String = "user@example.com", password: String = "password") = runBlocking {
        // The credentials are sent as JsonPrimitive strings, in the map shape that auth.login
        // takes.
        auth.login(mapOf("email" to JsonPrimitive(email), "password" to JsonPrimitive(password)))
    }
}
