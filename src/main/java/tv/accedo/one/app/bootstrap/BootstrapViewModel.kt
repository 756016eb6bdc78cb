package tv.accedo.one.app.bootstrap

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.device.FeatureFlags
import app.plugins.PluginLoader
import app.user2.SettingsStore
import app.user2.UserDataStore
import app.user3.ConfigRepository
import app.user3.UserRepository
import app.util.isUpdateRequired
import consent.ConsentManagementFactory
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.config.AppState
import tv.accedo.one.core.model.config.General
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.AppLicensePlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin

/**
 * The start's state machine: loads the bootstrap, locales, translations, config and menu, the
 * user's data and the plugins, then passes the start-up gates in order. Each gate that needs the
 * user stops in its state until the activity reports back (onTermsAccepted, onConsentConfirmed,
 * onNotificationPermissionResult, onPreferencesPromptDismissed).
 */
@HiltViewModel
open class BootstrapViewModel @Inject constructor(
    application: Application,
    val configRepository: ConfigRepository,
    val userRepository: UserRepository,
    val pluginManager: OneAnalytics,
    private val settingsStore: SettingsStore,
    private val userDataStore: UserDataStore,
    private val pluginLoader: PluginLoader,
) : AndroidViewModel(application) {

    enum class State(val progress: Int) {
        LOADING(10),
        CONFIG_FETCH_ERROR(0),
        GEO_BLOCKED(0),
        DEVICE_ROOTED_ERROR(0),
        UPDATE_REQUIRED_ERROR(0),
        MAINTENANCE_MODE_ERROR(0),
        APP_LICENSE_CHECK_TIMEOUT_ERROR(0),
        APP_LICENSE_INVALID_ERROR(0),
        APP_LICENSE_EXPIRED_ERROR(0),
        APP_LICENSE_VERIFICATION_ERROR(0),
        APP_LICENSE_CONFIGURATION_ERROR(0),
        APP_LICENSE_VALIDATION_ERROR(0),
        TERMS_NOT_ACCEPTED(80),
        CONSENT_REQUIRED(85),
        NOTIFICATION_PERMISSION_RECOMMENDED(90),
        PREFERENCES_PROMPT(95),
        COLD_BOOT_COMPLETED(100),
        WARM_BOOT_COMPLETED(100),
    }

    private val state = MutableLiveData<State>()
    private val s3Config = MutableLiveData<S3Config>()
    private var errorResource: ApiResult.Failure<*>? = null
    private var localized = false
    private var ready = false
    private var pendingAnswer: CompletableDeferred<Unit>? = null
    private var bootJob: Job? = null

    init {
        boot()
    }

    fun state(): LiveData<State> = state

    fun s3Config(): LiveData<S3Config> = s3Config

    fun errorResource(): ApiResult.Failure<*>? = errorResource

    /**
     * True once the start has completed and the signed-out user is to land on the unauthenticated
     * home page (the config's unauthenticatedHomepage feature), shown without the menu.
     */
    fun isReady(): Boolean =
        ready && configRepository.getConfig().featureConfig.unauthenticatedHomepage.enabled && !userDataStore.isLoggedIn()

    fun isLocalized(): Boolean = localized

    fun isOfflineModeAvailable(): Boolean =
        configRepository.getS3Config().features.offline.any { it.enabled }

    // built as the More screens build it, so the stored consent reaches the analytics plugins at the start
    private val consentPlugin: ConsentManagementPlugin? by lazy {
        ConsentManagementFactory(pluginLoader, configRepository, pluginManager).create()
    }

    fun consentManagementPlugin(): ConsentManagementPlugin? = consentPlugin

    fun onNetworkAvailable() {
        // a start that failed for want of the network is tried again
        if (state.value == State.CONFIG_FETCH_ERROR) boot()
    }

    fun onNetworkLost() {}

    fun onTermsAccepted() = answer()

    fun onConsentConfirmed() = answer()

    fun onNotificationPermissionResult(granted: Boolean) = answer()

    fun onPreferencesPromptDismissed() = answer()

    private fun answer() {
        pendingAnswer?.complete(Unit)
    }

    private fun boot() {
        if (bootJob?.isActive == true) return
        bootJob = viewModelScope.launch {
            if (booted && configRepository.isLoaded()) {
                // the process has started before: the loaded config is reused
                ready = true
                localized = true
                s3Config.value = configRepository.getS3Config()
                state.value = State.WARM_BOOT_COMPLETED
                return@launch
            }
            state.value = State.LOADING
            if (!load()) return@launch
            if (!checkAppLicense()) return@launch
            if (!passGates()) return@launch
            ready = true
            booted = true
            state.value = State.COLD_BOOT_COMPLETED
        }
    }

    /** Loads what the start needs; false (with an error state set) when a required step fails. */
    private suspend fun load(): Boolean {
        val steps = listOf<suspend () -> ApiResult<*>>(
            { configRepository.refreshBootstrapWithRetry() },
            { configRepository.refreshLocalesWithRetry() },
            { configRepository.refreshTranslationsWithRetry().also { localized = it is ApiResult.Success } },
            { configRepository.refreshConfigWithRetry() },
            { configRepository.refreshMenuWithRetry() },
        )
        for (step in steps) {
            val result = step()
            if (result is ApiResult.Failure) {
                errorResource = result
                state.value = if (result.errorCode == NetworkErrorCodes.GEO_BLOCKED) State.GEO_BLOCKED else State.CONFIG_FETCH_ERROR
                return false
            }
        }
        s3Config.value = configRepository.getS3Config()

        if (userDataStore.isLoggedIn()) {
            // the user's data is refreshed, but the start goes on without it
            userRepository.getProfile()
            userRepository.refreshFavorites()
        }
        pluginManager.setupPlugins()
        return true
    }

    /**
     * The app licence check, when the config enables an app licence plugin: false (with its
     * APP_LICENSE_* state set) unless the plugin answers the licence valid. A key that names no
     * plugin stops the start as a configuration error.
     */
    private suspend fun checkAppLicense(): Boolean {
        val licenseConfig = configRepository.getS3Config().features.appLicense.firstOrNull { it.enabled } ?: return true
        val plugin = pluginLoader.createAppLicensePlugin(licenseConfig)
        // null when the licence server has not answered in time
        val status = if (plugin == null) {
            AppLicensePlugin.Status.CONFIGURATION_ERROR
        } else {
            withTimeoutOrNull(APP_LICENSE_CHECK_TIMEOUT_MS) { plugin.checkLicense() }
        }
        state.value = when (status) {
            AppLicensePlugin.Status.VALID -> return true
            null -> State.APP_LICENSE_CHECK_TIMEOUT_ERROR
            AppLicensePlugin.Status.INVALID -> State.APP_LICENSE_INVALID_ERROR
            AppLicensePlugin.Status.EXPIRED -> State.APP_LICENSE_EXPIRED_ERROR
            AppLicensePlugin.Status.VERIFICATION_ERROR -> State.APP_LICENSE_VERIFICATION_ERROR
            AppLicensePlugin.Status.CONFIGURATION_ERROR -> State.APP_LICENSE_CONFIGURATION_ERROR
            AppLicensePlugin.Status.VALIDATION_ERROR -> State.APP_LICENSE_VALIDATION_ERROR
        }
        return false
    }

    /** The start-up gates, in order; false when a gate stops the start. */
    private suspend fun passGates(): Boolean {
        val config = configRepository.getS3Config()
        val context = getApplication<Application>()

        if (config.app.status == AppState.Status.MAINTENANCE) {
            state.value = State.MAINTENANCE_MODE_ERROR
            return false
        }

        if (!FeatureFlags.ignoreForceUpdate && config.features.forceUpdate.any { it.enabled && it.isUpdateRequired(context) }) {
            state.value = State.UPDATE_REQUIRED_ERROR
            return false
        }

        val terms = config.general.legal.termsAndConditions
        if (terms.version.isNotBlank() &&
            terms.displayLocations.contains(General.Legal.TermsAndConditions.LOCATION_APP_START) &&
            settingsStore.getLegalTermsVersion() != terms.version
        ) {
            awaitAnswer(State.TERMS_NOT_ACCEPTED)
        }

        if (consentManagementPlugin()?.hasUserConsented() == false) {
            awaitAnswer(State.CONSENT_REQUIRED)
        }

        if (Build.VERSION.SDK_INT >= 33 &&
            config.features.pushNotification.any { it.enabled } &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            awaitAnswer(State.NOTIFICATION_PERMISSION_RECOMMENDED)
        }

        if (userDataStore.isLoggedIn() && userDataStore.getUserData().preferencesPrompt) {
            awaitAnswer(State.PREFERENCES_PROMPT)
        }
        return true
    }

    private suspend fun awaitAnswer(gate: State) {
        val answer = CompletableDeferred<Unit>()
        pendingAnswer = answer
        state.value = gate
        answer.await()
        pendingAnswer = null
    }

    companion object {
        /** Set once a start has completed in this process, so a later start is a warm one. */
        private var booted = false

        /** How long the start waits for the licence server's answer. */
        private const val APP_LICENSE_CHECK_TIMEOUT_MS = 15_000L
    }
}

/**
 * One step of the start, run with the view model as receiver.
 */
abstract class Coroutine<T>(private val model: BootstrapViewModel) {
    abstract suspend fun BootstrapViewModel.suspendInvoke(): T

    suspend operator fun invoke(): T = model.suspendInvoke()
}
