/*
 * Keeps the app's remote configuration (locales, bootstrap, translations, config response and
 * menu) in memory, fetches each part over the network with retries and a stored fallback, and
 * publishes parts of it into the global binding context. Each refresh call writes a fresh network
 * result to key-value storage, and on success applies it under a shared mutex through a private
 * setter. When the device is offline at construction, a background coroutine restores the stored
 * copies in a fixed order so that translations use the locale resolved from the stored locales.
 * Getters for config, menu and S3 config fall back to a blocking storage read, and then to empty
 * defaults, while the field is unset.
 */
package app.user3

import android.app.Application
import android.graphics.Color
import app.api.ApiResult
import app.api.ConfigApi
import app.api.NetworkResponseHandler
import app.api.ServiceVariation
import app.binding.BindingContexts
import app.binding.TranslationBindings
import app.logging.Logger
import retrofit2.HttpException
import app.user2.SettingsStore
import app.util.createDeviceInfo
import app.util.createDeviceType
import app.util.expandShortHex
import app.util.deviceCategory
import app.util.isNetworkConnected
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import secure.storage.KeyValueStorage
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.Bootstrap
import tv.accedo.one.core.model.config.NavigationBar
import tv.accedo.one.core.model.config.OneConfig
import tv.accedo.one.core.model.config.OneConfigResponse
import tv.accedo.one.core.model.config.OneLocales
import tv.accedo.one.core.model.config.OneMenu
import tv.accedo.one.core.model.config.OneMenus
import tv.accedo.one.core.model.config.OneTranslations
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.config.Theme
import kotlin.reflect.typeOf

/**
 * Constructor parameters are copied into private fields, and currentLocale starts at defaultLocale
 * until setLocales resolves another one.
 */
open class ConfigRepository(application: Application, responseHandler: NetworkResponseHandler, configService: ConfigApi, persistentStorage: KeyValueStorage, preferencesDataStore: SettingsStore, serviceVariationFactory: ServiceVariation, defaultLocale: String) {

    /**
     * Set only through setS3Config, which handleConfigResponse calls, so it and config are filled
     * by the same response.
     */
    private var s3Config: S3Config? = null
    private var config: OneConfig? = null
    private var translations: OneTranslations? = null
    private var menu: OneMenu? = null
    private var bootstrap: Bootstrap? = null
    private var locales: OneLocales? = null
    private val application: Application = application
    private val responseHandler: NetworkResponseHandler = responseHandler
    private val configService: ConfigApi = configService
    private val persistentStorage: KeyValueStorage = persistentStorage
    private val preferencesDataStore: SettingsStore = preferencesDataStore
    private val serviceVariationFactory: ServiceVariation = serviceVariationFactory
    private val defaultLocale: String = defaultLocale
    /**
     * Part of the storage key for translations and the locale given to TranslationBindings, so it
     * should be resolved before translations load or refresh.
     */
    private var currentLocale: String = defaultLocale
    /**
     * Taken by the init restore and by every refresh onSuccess callback so their setters do not
     * interleave; the getters' blocking reads do not take it.
     */
    private val mutex = Mutex()
    /**
     * Job of the offline restore coroutine started in init.
     */
    val scope: Job

    init {
        // Restores the cached configuration when not connected.
        scope = GlobalScope.launch { mutex.withLock {
            // When online nothing is restored here, and the fields stay null until the refresh
            // methods succeed.
            if (application.isNetworkConnected()) {
                return@launch
            }

            val cachedBootstrap = try {
                persistentStorage.read("KEY_BOOTSTRAP", typeOf<Bootstrap>())
            } catch (e: Exception) {
                null
            }
            // The null check keeps a value already applied by a refresh that took the mutex first
            // from being replaced with the stored copy.
            if (cachedBootstrap != null && bootstrap == null) {
                setBootstrap(cachedBootstrap)
            }

            val cachedLocales = try {
                persistentStorage.read("KEY_LOCALES", typeOf<OneLocales>())
            } catch (e: Exception) {
                null
            }
            if (cachedLocales != null && locales == null) {
                setLocales(cachedLocales)
            }
            // Read after setLocales may have changed currentLocale, so the stored translations of
            // the resolved locale are used; moving this above the locales step would read under
            // the default locale.
            val translationKey = "KEY_TRANSLATION" + currentLocale
            val cachedTranslations = try {
                persistentStorage.read(translationKey, typeOf<OneTranslations>())
            } catch (e: Exception) {
                null
            }
            if (cachedTranslations != null && translations == null) {
                setTranslations(cachedTranslations)
            }
            val cachedResponse = try {
                persistentStorage.read("KEY_CONFIG_RESPONSE", typeOf<OneConfigResponse>())
            } catch (e: Exception) {
                null
            }
            if (cachedResponse != null && config == null) {
                // Also fills s3Config and updates the theme, menus, navigation bar and feature
                // config bindings.
                handleConfigResponse(cachedResponse)
            }
            val cachedMenu = try {
                persistentStorage.read("KEY_MENU", typeOf<OneMenu>())
            } catch (e: Exception) {
                null
            }
            if (cachedMenu != null && menu == null) {
                setMenu(cachedMenu)
            }
        } }
    }

    open fun getLocales(): OneLocales {
        // Unlike the other getters, no storage read is tried; an unset field gives an empty
        // OneLocales.
        return locales ?: OneLocales()
    }

    open fun getConfig(): OneConfig {
        // Blocks the calling thread until the stored response is read and applied; a missing or
        // unreadable entry gives an empty OneConfig.
        return config ?: runBlocking {
            val response = try {
                persistentStorage.read("KEY_CONFIG_RESPONSE", typeOf<OneConfigResponse>())
            } catch (e: Exception) {
                null
            }
            if (response != null && config == null) {
                handleConfigResponse(response)
            }
            config ?: OneConfig()
        }
    }

    open fun getMenu(): OneMenu {
        return menu ?: runBlocking {
            val cachedMenu = try {
                persistentStorage.read("KEY_MENU", typeOf<OneMenu>())
            } catch (e: Exception) {
                null
            }
            if (cachedMenu != null && menu == null) {
                setMenu(cachedMenu)
            }
            menu ?: OneMenu()
        }
    }

    open fun getS3Config(): S3Config {
        // Recovered from the stored config response, since S3 config is stored only as part of it.
        return s3Config ?: runBlocking {
            val response = try {
                persistentStorage.read("KEY_CONFIG_RESPONSE", typeOf<OneConfigResponse>())
            } catch (e: Exception) {
                null
            }
            if (response != null && s3Config == null) {
                handleConfigResponse(response)
            }
            s3Config ?: S3Config()
        }
    }

    open fun getCurrentLocale(): String {
        return currentLocale
    }

    open fun isLoaded(): Boolean {
        // True only after all six parts have been applied, whether from network or storage.
        return s3Config != null && config != null && translations != null && menu != null && locales != null && bootstrap != null
    }

    open suspend fun refreshLocalesWithRetry(): ApiResult<OneLocales> {
        // The storage write is inside the worker, so a failed write counts as a failed load and,
        // not being a timeout or unknown host, ends retries at once.
        return loadWithRetryAndFallback(worker = {
            withContext(Dispatchers.IO) {
                configService.getLocales()
            }.also {
                persistentStorage.write("KEY_LOCALES", it, typeOf<OneLocales>())
            }
        }, fallbackWorker = { persistentStorage.read("KEY_LOCALES", typeOf<OneLocales>()) }, onSuccess = {
            mutex.withLock { setLocales(it.data) }
        })
    }

    /**
     * Runs [worker], retrying network timeouts and unknown hosts, and falls back to
     * [fallbackWorker] when no data could be loaded.
     */
    open suspend fun <T : Any> loadWithRetryAndFallback(
        worker: suspend () -> T,
        fallbackWorker: (suspend () -> T?)? = null,
        onSuccess: (suspend (ApiResult.Success<T>) -> Unit)? = null,
        maxRetryCount: Long = 3L,
        waitingMillisBeforeRetry: Long = 1000L
    ): ApiResult<T> {
        // The flow emits exactly one result, and first() collects it, so each call runs the block
        // once and returns that value.
        return flow<ApiResult<T>> {
            var data: T? = null
            var error: Exception? = null
            // Example with defaults and three timeouts: attempts 1, 2 and 3 each fail and each is
            // followed by a 1000 ms delay, including the last, then the fallback is tried. A
            // maxRetryCount below 1 runs no attempt at all.
            for (attempt in 1L..maxRetryCount) {
                try {
                    data = worker()
                    // Cleared so a success after earlier failures does not keep the old exception.
                    error = null
                    break
                } catch (e: Exception) {
                    error = e
                    if (!e.isRetryable()) {
                        Logger.e(e, "Loading data has failed. Not retrying, as the exception is not retryable.")
                        break
                    }
                    Logger.i("Loading data has failed on attempt #" + attempt + " due to " + (e.localizedMessage ?: e) + ", waiting and retry.")
                    delay(waitingMillisBeforeRetry)
                }
            }

            // Fallback is skipped after success, with no fallbackWorker, when no attempt ran, or
            // on an HTTP 403; for example a 403 is passed straight to handleException.
            if (data == null && fallbackWorker != null && error != null && error.isFallbackAllowed()) {
                try {
                    // A null from storage leaves data null, so the last worker exception is
                    // reported.
                    data = fallbackWorker()
                    Logger.i("Loading fallback data success: " + data)
                } catch (e: Exception) {
                    Logger.w("Loading fallback data has failed due to " + (e.localizedMessage ?: e).toString())
                }
            }

            val result = data
            if (result == null) {
                // error is null here only when no attempt ran, which is when the storage exception
                // is reported.
                emit(responseHandler.handleException(error ?: KeyValueStorage.StorageException("Fallback worker unexpectedly failed.")))
            } else {
                // Runs before emitting, so the repository state is updated before the caller sees
                // the result, and it also runs for fallback data.
                onSuccess?.invoke(ApiResult.Success(result))
                emit(responseHandler.success(result))
            }
        }.first()
    }

    open suspend fun refreshBootstrapWithRetry(): ApiResult<Bootstrap> {
        return loadWithRetryAndFallback(worker = {
            withContext(Dispatchers.IO) {
                // Sends the default API hash, device info built with both flags false, and the
                // device type.
                configService.getBootstrap(
                    serviceVariationFactory.getDefaultApiHash(),
                    application.createDeviceInfo(false, false),
                    application.createDeviceType()
                )
            }.also {
                persistentStorage.write("KEY_BOOTSTRAP", it, typeOf<Bootstrap>())
            }
        }, fallbackWorker = { persistentStorage.read("KEY_BOOTSTRAP", typeOf<Bootstrap>()) }, onSuccess = {
            mutex.withLock { setBootstrap(it.data) }
        })
    }

    open suspend fun refreshTranslationsWithRetry(): ApiResult<OneTranslations> {
        return loadWithRetryAndFallback(worker = {
            withContext(Dispatchers.IO) {
                // currentLocale is read both for the request and the storage key, so the fetched
                // and stored translations belong to the same locale unless setLocales changes it
                // between the two reads.
                configService.getTranslations(currentLocale)
            }.also {
                persistentStorage.write(
                    "KEY_TRANSLATION" + currentLocale, it, typeOf<OneTranslations>()
                )
            }
        }, fallbackWorker = {
            persistentStorage.read("KEY_TRANSLATION" + currentLocale, typeOf<OneTranslations>())
        }, onSuccess ={
            mutex.withLock { setTranslations(it.data) }
        })
    }

    open suspend fun refreshConfigWithRetry(): ApiResult<OneConfigResponse>  {
        return loadWithRetryAndFallback(worker = {
            withContext(Dispatchers.IO) {
                configService.getConfig(application.deviceCategory)
            }.also {
                // The whole response is stored, which the config and S3 config getters later
                // reapply.
                persistentStorage.write("KEY_CONFIG_RESPONSE", it, typeOf<OneConfigResponse>())
            }
        }, fallbackWorker = {
            persistentStorage.read("KEY_CONFIG_RESPONSE", typeOf<OneConfigResponse>())
        }, onSuccess = {
            mutex.withLock { handleConfigResponse(it.data) }
        })
    }

    open suspend fun refreshMenuWithRetry(): ApiResult<OneMenu> {
        return loadWithRetryAndFallback(worker = {
            withContext(Dispatchers.IO) {
                // The menu is requested for the device category, the same one used for config.
                configService.getMenu(application.deviceCategory)
            }.also {
                persistentStorage.write("KEY_MENU", it, typeOf<OneMenu>())
            }
        }, fallbackWorker = { persistentStorage.read("KEY_MENU", typeOf<OneMenu>()) }, onSuccess = {
            mutex.withLock { setMenu(it.data) }
        })
    }

    private fun setMenu(oneMenu: OneMenu) {
        menu = oneMenu
    }

    private fun setMenus(menus: OneMenus) {
        // Only published to the binding context; no field keeps the menus.
        GlobalBindingContext.update(BindingContexts.createDictionary("menus", menus))
    }

    private fun setNavigationBar(navigationBar: NavigationBar) {
        GlobalBindingContext.update(BindingContexts.createDictionary("navigationBar", navigationBar))
    }

    private fun setS3Config(s3Config: S3Config) {
        this.s3Config = s3Config
        // Only the parental guidance system is exposed under the app dictionary; the full S3
        // config stays in the field.
        GlobalBindingContext.update(BindingContexts.createDictionary("app",
            mapOf("parentalGuidanceSystem" to s3Config.general.parentalGuidanceSystem)))
    }

    private fun setTheme(theme: Theme) {
        // LinkedHashMap keeps the theme's color order; unparsable values are logged and left out,
        // so colorMap can have fewer keys than theme.color.
        val colorMap = LinkedHashMap<String, Int>()
        for ((key, value) in theme.color) {
            try {
                // Short hex values are expanded before parsing, which Color.parseColor would
                // otherwise reject.
                colorMap[key] = Color.parseColor(value.expandShortHex())
            } catch (e: Exception) {
                Logger.w("Unparsable color '" + value + "' found for key '" + key + "'")
            }
        }
        val context = GlobalBindingContext
        context.update(BindingContexts.createDictionary("theme", theme))
        context.update(BindingContexts.createDictionary("colorMap", colorMap))
    }

    private fun setTranslations(translations: OneTranslations) {
        this.translations = translations
        // Bindings for the current locale are cleared first so namespaces from an earlier
        // translations object do not remain.
        TranslationBindings.reset(currentLocale)
        for (entry in translations.jsonByNamespace.entries) {
            try {
                TranslationBindings.addNamespace(currentLocale, entry.key, entry.value)
            } catch (e: Exception) {
                // One failing namespace is skipped and the rest still load.
                Logger.e(e, "ConfigRepository.initTranslations() has failed to load namespace '" + entry + "' for locale '" + currentLocale + "'.")
            }
        }
        GlobalBindingContext.update(translations)
    }

    private fun Exception.isFallbackAllowed(): Boolean {
        // Every exception except an HTTP 403 allows the stored fallback.
        return this !is HttpException || code() != 403
    }

    private fun Exception.isRetryable(): Boolean {
        // Only timeouts and unknown hosts are retried; any other failure stops after one attempt.
        return this is SocketTimeoutException || this is UnknownHostException
    }

    private fun setBootstrap(bootstrap: Bootstrap) {
        this.bootstrap = bootstrap
        Logger.i("Service variation received during bootstrap: " + bootstrap)
        // With a forced API hash the received bootstrap is stored in the field but not saved to
        // the service variation.
        if (serviceVariationFactory.isForcedApiHash()) {
            Logger.i("Setup forced service variation.")
            serviceVariationFactory.applyForcedBootstrap()
        } else {
            Logger.i("Setup received service variation.")
            serviceVariationFactory.saveBootstrap(bootstrap)
        }
    }

    private fun handleConfigResponse(oneConfigResponse: OneConfigResponse) {
        // config is assigned last, so it stays null if any binding step throws, and getConfig will
        // retry from storage next time.
        setFeatureConfig(oneConfigResponse.featureConfig)
        val config = oneConfigResponse.config
        setTheme(config.theme)
        setMenus(config.menus)
        setNavigationBar(config.navigationBar)
        setS3Config(config.runtime.s3Config)
        this.config = config
    }

    private fun setFeatureConfig(featureConfig: Map<*, *>) {
        GlobalBindingContext.update(BindingContexts.createDictionary("featureConfig", featureConfig))
    }

    private fun setLocales(supportedLocales: OneLocales) {
        locales = supportedLocales
        val savedLanguage = preferencesDataStore.getPreferredLanguage()
        val deviceLocale = Locale.getDefault().toString()
        // Resolves against the preference and the device locale, for example saved "fr", device
        // "de_AT", locales en_US (fallback) and de_DE gives "de_DE".
        val locale = Companion.resolveLocale(supportedLocales.locales, preferencesDataStore.getPreferredLanguage(), deviceLocale)
        // The preference is rewritten only when the language part differs, so saved "en" and
        // resolved "en_US" leave it unchanged.
        if (!Companion.isSameLocale(savedLanguage, locale)) {
            preferencesDataStore.setPreferredLanguage(locale)
        }
        currentLocale = locale
    }

    companion object {
        /**
         * Picks the saved language if available, else the device locale, else the locale marked as fallback.
         */
        fun resolveLocale(availableLocales: List<OneLocales.OneLocale>?, userSavedLanguage: String, deviceLocale: String): String {
            if (availableLocales == null) {
                // With no locale list no locale can be chosen.
                return ""
            }
            val fallbackCode = availableLocales.firstOrNull { it.fallback }?.code
            // A blank saved language is ignored and the device locale decides; example: saved
            // blank, device "de-AT", locales en_US (fallback) and de_DE gives "de_DE", and with
            // device "it_IT" instead it gives "en_US".
            val match = availableLocales.firstOrNull { userSavedLanguage.isNotBlank() && isSameLocale(it.code, userSavedLanguage) }
                ?: availableLocales.firstOrNull { isSameLocale(it.code, deviceLocale) }
            return match?.code ?: fallbackCode ?: ""
        }

        /**
         * True when both codes are equal or share the language part before "_" or "-".
         */
        fun isSameLocale(source: String, test: String): Boolean {
            // Only the part before the first "_" or "-" is compared, so "en_US" and "en-GB" both
            // reduce to "en" and count as the same.
            return source == test || source.split("_", "-").first() == test.split("_", "-").first()
        }
    }

}
