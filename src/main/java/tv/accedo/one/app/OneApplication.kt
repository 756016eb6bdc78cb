/*
 * Starts the application. It records startup checkpoints, sets up time sync, bindings, resources
 * and logging, follows connectivity, and fills the global binding context with app, platform and
 * device data. The companion's LiveData hold process-wide state: network reachability, posted from
 * system callbacks, and the uptime of the last user interaction. Hilt sets the injected fields
 * during super.onCreate, so everything that uses them runs after that call. The binding
 * dictionaries are built once here and are not refreshed later.
 */
package tv.accedo.one.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import app.binding.BindingSetup
import app.binding.createDictionary
import app.devlog.DeviceLogTree
import app.di.BaseApplication
import app.di.BuildConfig
import app.logging.Logger
import app.logging.PluginLoggerTree
import app.logging.PrefixedLogTree
import app.tracing.StartupTracer
import app.user2.UserDataStore
import app.util.createDeviceInfo
import app.util.getAndroidId
import app.util.getConnectionType
import app.util.deviceManufacturer
import app.util.deviceUuid
import app.util.sdkIapPlatform
import app.util.osName
import app.util.osVersion
import app.util.isAndroidTv
import app.util.isCarDevice
import app.util.isNetworkConnected
import app.util.isTablet
import app.util.isTelevisionDevice
import app.util.normalizeVersion
import app.util.objectToMap
import app.work.AppWorkerFactory
import dagger.hilt.android.HiltAndroidApp
import io.tempo.Tempo
import io.tempo.schedulers.WorkManagerScheduler
import java.util.UUID
import javax.inject.Inject
import javax.inject.Named
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.resource.ResourceLoader

@HiltAndroidApp(BaseApplication::class)
class OneApplication : Hilt_OneApplication(), Configuration.Provider {

    companion object {
        /**
         * Reads as connected until onCreate posts the measured state.
         */
        private val connectivity = MutableLiveData(true)
        /**
         * Written by onUserInteraction through setValue, so that call must be made on the main
         * thread. It stays zero until the first interaction.
         */
        private val sessionTime = MutableLiveData(0L)

        val sessionTimeData: LiveData<Long>
            get() = sessionTime

        val connectivityData: LiveData<Boolean>
            get() = connectivity

        /** Marks the user's last interaction (uptime), the start of the still-watching inactivity. */
        fun onUserInteraction() = sessionTime.setValue(SystemClock.uptimeMillis())
    }

    @Inject
    lateinit var workerFactory: AppWorkerFactory

    @Inject
    lateinit var dataStore: UserDataStore

    @Inject
    @field:Named("xApplicationId")
    lateinit var xApplicationId: String

    /**
     * Workers are built by the injected factory, which exists only once Hilt has injected the
     * application.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder()
        .setWorkerFactory(workerFactory)
        .build()

    /**
     * Runs at construction, before onCreate.
     */
    init {
        StartupTracer.Checkpoint.record("App start", "App initialisation started")
    }

    override fun onCreate() {
        // Hilt injects workerFactory, dataStore and xApplicationId here, before the steps below
        // use them.
        super.onCreate()

        // Tempo's periodic time sync is scheduled through WorkManager every 60 minutes.
        Tempo.initialize(
            application = this,
            scheduler = WorkManagerScheduler(periodicIntervalMinutes = 60L),
        )

        BindingSetup.setup(this)
        ResourceLoader.init(this)

        // Uses postValue rather than setValue because the callbacks below arrive off the main
        // thread. This first value covers the time before any callback.
        connectivity.postValue(this.isNetworkConnected())
        // Later changes of the default network are posted too, for the screens that follow them.
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Any change in the default network's capabilities posts whether it offers internet
            // access, so a network without it reads as disconnected.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                connectivity.postValue(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))

            override fun onLost(network: Network) = connectivity.postValue(false)
        })

        // The extra log trees are added only in builds with logs enforced.
        if (BuildConfig.LOGS_ENFORCED) {
            Logger.run {
                // add the app's log trees
                addTree(PrefixedLogTree())
                addTree(PluginLoggerTree(this@OneApplication))
                addTree(DeviceLogTree(this@OneApplication))
                debug("Timber logger is ready.")
            }
        }

        // The sessionId is a fresh random UUID on each process start, so every launch gets a new
        // session id.
        GlobalBindingContext.update(
            createDictionary(
                "app",
                mapOf(
                    "id" to xApplicationId,
                    "name" to getString(R.string.app_name),
                    "version" to "1.99.4",
                    "external" to mapOf("version" to "1.99.4"),
                    "internalVersion" to "1.99.4",
                    "internal" to (mapOf("version" to "1.99.4")),
                    "iapVersion" to 2,
                    "iapPurchaseMethod" to sdkIapPlatform,
                    "packageName" to applicationContext.packageName,
                    "debuggable" to false,
                    "orgHash" to "<ORG_HASH>",
                    "apiHash" to "<API_HASH>",
                    "sessionId" to UUID.randomUUID().toString(),
                ),
            ),
        )

        // The device name is chosen in order. A television device gives "firetv" even if it is
        // also an Android TV, a car device gives "firetablet", then comes "androidtv", and
        // anything else is "android". For type and deviceType, a null or false isTablet falls
        // through to "Mobile". The resolution is width by height in pixels, such as 1920x1080,
        // read once at startup. The userAgent is null when the system property is unset.
        GlobalBindingContext.update(
            createDictionary(
                "platform",
                mapOf(
                    "make" to deviceManufacturer,
                    "model" to Build.MODEL,
                    "os" to osName,
                    "osVersion" to osVersion.normalizeVersion(),
                    "osVersionNumber" to Build.VERSION.SDK_INT,
                    "uuid" to deviceUuid,
                    "deviceId" to getAndroidId(),
                    "device" to (if (isTelevisionDevice) "firetv" else if (isCarDevice) "firetablet" else if (isAndroidTv) "androidtv" else "android"),
                    "type" to (if (isAndroidTv) "TV" else if (isTablet == true) "Tablet" else "Mobile"),
                    "deviceType" to if (isAndroidTv) "TV" else if (isTablet == true) "Tablet" else "Mobile",
                    "resolution" to resources.displayMetrics.run { "${widthPixels}x${heightPixels}" },
                    "connectionType" to getConnectionType(),
                    "userAgent" to System.getProperty("http.agent"),
                ),
            ),
        )

        // Device details are flattened into a map with objectToMap before being added.
        GlobalBindingContext.update(
            createDictionary(
                "deviceInfo",
                applicationContext.createDeviceInfo().objectToMap(),
            ),
        )

        // Closes the startup trace opened in the constructor.
        StartupTracer.Checkpoint.record("App start", "OneApplication onCreate finished")

    }
}
