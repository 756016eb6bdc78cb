/*
 * Gives Hilt the app-wide singletons in layers: config strings feed ServiceVariation,
 * ServiceFactory turns each Api interface into a service, and repositories combine those services
 * with the stores and the shared NetworkResponseHandler. PluginLoader and OneAnalytics sit on top,
 * and the optional download manager and IAP plugin come last, chosen from the remote config. Where
 * two bindings need each other, one side takes a Provider, which defers the lookup until get().
 * Because the bindings are Singleton, values that are read at creation, such as hashes and the
 * locale, stay fixed for the process.
 */
package app.di

import android.app.Application
import app.api.AuthApi
import app.api.ConfigApi
import app.api.NetworkResponseHandler
import app.api.PageApi
import app.api.PaginatedApi
import app.api.PlaybackApi
import app.api.PurchaseApi
import app.api.ServiceFactory
import app.api.ServiceVariation
import app.api.UserApi
import app.page.parser.PageParser
import app.page.parser.PageResponseParser
import app.page.parser.ResponseConverterFactory
import app.plugins.PluginLoader
import app.user2.PlayerPreferences
import app.user2.PurchaseStore
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.AuthUiRepository
import app.user3.BeaconRepository
import app.user3.BillingRepository
import app.user3.ConfigRepository
import app.user3.ContentRepository
import app.user3.DynamicUiRepository
import app.user3.EpgRepository
import app.user3.PlaybackRepository
import app.user3.TveAuthRepository
import app.user3.UserRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.tempo.Tempo
import java.util.Locale
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Converter
import secure.storage.KeyValueStorage
import secure.storage.SecureFileStorage
import tv.accedo.one.app.R
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/**
 * The app-wide graph. The API base URL is the template of the string resource api_base_url (with
 * {{app.orgHash}} and {{app.apiHash}}), or of the system property "app.api.baseUrl" when set; the
 * hashes likewise come from api_org_hash / api_hash / api_hash_forced or "app.api.orgHash",
 * "app.api.apiHash", "app.api.apiHashForced".
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * The system property wins. The resource is read only when the property is unset (null), so a
     * property set to an empty string still overrides it.
     */
    private fun Application.setting(property: String, resId: Int): String =
        System.getProperty(property) ?: getString(resId)

    /**
     * Returned as a template: this method fills none of the placeholders.
     */
    @Provides
    @Named("apiBaseUrl")
    fun provideApiBaseUrl(application: Application): String = application.setting("app.api.baseUrl", R.string.api_base_url)

    /**
     * Comes from the installed package name, so unlike the URL and hashes it can't be changed
     * through a system property.
     */
    @Provides
    @Named("xApplicationId")
    fun provideApplicationId(application: Application): String = application.packageName

    /** The activity that opens sign-in and deep links (the launcher). */
    @Provides
    @Named("deeplinkReceiver")
    fun provideDeeplinkReceiver(): String = "tv.accedo.one.app.bootstrap.BootstrapActivity"

    /** The network time (Tempo), or the device clock until Tempo is initialised; read on each get(). */
    @Provides
    fun provideNetworkTime(): Long = Tempo.now() ?: System.currentTimeMillis()

    /**
     * Built once, so the hashes and URL are read at the first injection and later changes to the
     * system properties have no effect.
     */
    @Provides
    @Singleton
    fun provideServiceVariation(application: Application, @Named("apiBaseUrl") baseUrl: String) = ServiceVariation(
        application,
        application.setting("app.api.orgHash", R.string.api_org_hash),
        application.setting("app.api.apiHash", R.string.api_hash),
        application.setting("app.api.apiHashForced", R.string.api_hash_forced),
        baseUrl,
    )

    /**
     * A single client with OkHttp defaults, shared by every service. No interceptors or timeouts
     * are set here.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    @Provides
    @Singleton
    fun providePageParser(application: Application): PageParser = PageResponseParser(application)

    /**
     * This is the module's only Converter.Factory binding, so every Converter.Factory injection
     * gets the one backed by the PageParser singleton.
     */
    @Provides
    @Singleton
    fun provideConverterFactory(parser: PageParser): Converter.Factory = ResponseConverterFactory(parser)

    /**
     * Combines converter, client and ServiceVariation. Each Api binding below is one createService
     * call on it, made once and then reused.
     */
    @Provides
    @Singleton
    fun provideServiceFactory(converterFactory: Converter.Factory, serviceVariation: ServiceVariation, okHttpClient: OkHttpClient) =
        ServiceFactory(converterFactory, serviceVariation, okHttpClient)

    @Provides @Singleton fun provideAuthApi(factory: ServiceFactory): AuthApi = factory.createService(AuthApi::class.java)
    @Provides @Singleton fun provideConfigApi(factory: ServiceFactory): ConfigApi = factory.createService(ConfigApi::class.java)
    @Provides @Singleton fun providePageApi(factory: ServiceFactory): PageApi = factory.createService(PageApi::class.java)
    @Provides @Singleton fun providePaginatedApi(factory: ServiceFactory): PaginatedApi = factory.createService(PaginatedApi::class.java)
    @Provides @Singleton fun providePlaybackApi(factory: ServiceFactory): PlaybackApi = factory.createService(PlaybackApi::class.java)
    @Provides @Singleton fun providePurchaseApi(factory: ServiceFactory): PurchaseApi = factory.createService(PurchaseApi::class.java)
    @Provides @Singleton fun provideUserApi(factory: ServiceFactory): UserApi = factory.createService(UserApi::class.java)

    @Provides @Singleton fun provideSecureFileStorage(application: Application) = SecureFileStorage(application)
    /**
     * Unscoped, but it only returns the SecureFileStorage singleton, so KeyValueStorage and
     * SecureFileStorage injections share one instance.
     */
    @Provides fun provideKeyValueStorage(storage: SecureFileStorage): KeyValueStorage = storage
    /**
     * The stores take only the Application, so building them pulls in nothing from the network
     * side of the graph.
     */
    @Provides @Singleton fun provideSettingsStore(application: Application) = SettingsStore(application)
    @Provides @Singleton fun provideUserDataStore(application: Application) = UserDataStore(application)
    @Provides @Singleton fun providePurchaseStore(application: Application) = PurchaseStore(application)
    @Provides @Singleton fun providePlayerPreferences(application: Application) = PlayerPreferences(application)

    /**
     * The repositories come as Providers because both of them take this handler directly, which
     * would otherwise be a cycle. Calling get() while the handler is still being built would
     * re-enter its own creation.
     */
    @Provides
    @Singleton
    fun provideNetworkResponseHandler(
        application: Application,
        userRepository: Provider<UserRepository>,
        authRepository: Provider<AuthRepository>,
    ) = NetworkResponseHandler(application, userRepository, authRepository)

    /**
     * The locale is fixed when the repository is first built, as the default locale's lowercased
     * language tag. For example, en-US becomes "en-us", and later locale changes don't reach this
     * singleton.
     */
    @Provides
    @Singleton
    fun provideConfigRepository(
        application: Application,
        responseHandler: NetworkResponseHandler,
        configService: ConfigApi,
        storage: KeyValueStorage,
        settingsStore: SettingsStore,
        serviceVariation: ServiceVariation,
    ) = ConfigRepository(application, responseHandler, configService, storage, settingsStore, serviceVariation,
        Locale.getDefault().toLanguageTag().lowercase())

    /**
     * UserRepository comes as a Provider because provideUserRepository takes this AuthRepository
     * directly.
     */
    @Provides
    @Singleton
    fun provideAuthRepository(
        authService: AuthApi,
        userDataStore: UserDataStore,
        userRepository: Provider<UserRepository>,
        responseHandler: NetworkResponseHandler,
        networkTimeProvider: Provider<Long?>,
    ) = AuthRepository(authService, userDataStore, userRepository, responseHandler, networkTimeProvider)

    @Provides @Singleton
    fun provideAuthUiRepository(authService: AuthApi, responseHandler: NetworkResponseHandler) =
        AuthUiRepository(authService, responseHandler)

    @Provides @Singleton
    fun provideTveAuthRepository(authService: AuthApi, responseHandler: NetworkResponseHandler, userDataStore: UserDataStore) =
        TveAuthRepository(authService, responseHandler, userDataStore)

    /**
     * The IAP plugin comes as a Provider, so it is only created, from the remote config, at the
     * first get().
     */
    @Provides
    @Singleton
    fun provideUserRepository(
        application: Application,
        userService: UserApi,
        userDataStore: UserDataStore,
        authRepository: AuthRepository,
        responseHandler: NetworkResponseHandler,
        iapPlugin: Provider<IapPlugin>,
    ) = UserRepository(application, userService, userDataStore, authRepository, responseHandler, iapPlugin)

    /**
     * Takes AuthRepository and UserRepository directly, so both are built before billing.
     */
    @Provides
    @Singleton
    fun provideBillingRepository(
        application: Application,
        purchaseService: PurchaseApi,
        iapPlugin: Provider<IapPlugin>,
        purchaseStore: PurchaseStore,
        authRepository: AuthRepository,
        userRepository: UserRepository,
        userDataStore: UserDataStore,
        responseHandler: NetworkResponseHandler,
    ) = BillingRepository(application, purchaseService, iapPlugin, purchaseStore, authRepository, userRepository,
        userDataStore, responseHandler)

    @Provides @Singleton
    fun provideContentRepository(contentService: PaginatedApi, authRepository: AuthRepository, responseHandler: NetworkResponseHandler) =
        ContentRepository(contentService, authRepository, responseHandler)

    @Provides @Singleton
    fun provideDynamicUiRepository(application: Application, pageService: PageApi, responseHandler: NetworkResponseHandler) =
        DynamicUiRepository(application, pageService, responseHandler)

    @Provides @Singleton
    fun provideEpgRepository(contentService: PaginatedApi, responseHandler: NetworkResponseHandler) =
        EpgRepository(contentService, responseHandler)

    @Provides @Singleton
    fun providePlaybackRepository(playbackService: PlaybackApi, authRepository: AuthRepository, responseHandler: NetworkResponseHandler) =
        PlaybackRepository(playbackService, authRepository, responseHandler)

    @Provides @Singleton
    fun provideBeaconRepository(application: Application) = BeaconRepository(application)

    /**
     * OneAnalytics comes as a Provider because provideOneAnalytics takes this PluginLoader, and
     * calling get() during construction would recurse. The network time is a Provider so each
     * get() reads it again.
     */
    @Provides
    @Singleton
    fun providePluginLoader(
        application: Application,
        configRepository: ConfigRepository,
        contentRepository: ContentRepository,
        playbackRepository: PlaybackRepository,
        settingsStore: SettingsStore,
        analytics: Provider<OneAnalytics>,
        networkTimeProvider: Provider<Long?>,
    ) = PluginLoader(application, configRepository, contentRepository, playbackRepository, settingsStore, analytics,
        networkTimeProvider)

    /**
     * Its PluginLoader is the same singleton that holds a Provider of this OneAnalytics.
     */
    @Provides
    @Singleton
    fun provideOneAnalytics(settingsStore: SettingsStore, pluginLoader: PluginLoader, configRepository: ConfigRepository) =
        OneAnalytics(settingsStore, pluginLoader, configRepository)

    /** The first enabled offline feature's download manager, or null. */
    @Provides
    @Singleton
    fun provideDownloadManager(pluginLoader: PluginLoader, configRepository: ConfigRepository): DownloadManager? =
        configRepository.getS3Config().features.offline.firstOrNull { it.enabled }?.let { pluginLoader.createDownloadManager(it) }

    /** The first enabled IAP feature's plugin, or null. */
    @Provides
    @Singleton
    fun provideIapPlugin(pluginLoader: PluginLoader, configRepository: ConfigRepository): IapPlugin? =
        configRepository.getS3Config().features.iap.firstOrNull { it.enabled }?.let { pluginLoader.createIapPlugin(it) }
}
