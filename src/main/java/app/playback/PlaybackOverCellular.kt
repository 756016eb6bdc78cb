/*
 * Publishes as LiveData whether the current content item may be played. The answer depends on
 * connectivity, metered networks, the play-over-cellular preference and offline downloads.
 * Construction registers a lifecycle observer and launches a first evaluation on the main
 * dispatcher. Between ON_START and ON_STOP the class listens to the settings preferences and to
 * changes on internet-capable networks, and each relevant event re-runs isPlaybackAllowed and
 * stores the result.
 */
package app.playback

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.net.ConnectivityManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.user3.ConfigRepository
import app.user2.SettingsStore
import app.util.hasOfflineFeature
import app.util.isNetworkConnected
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.accedo.one.core.plugins.interfaces.DownloadManager

/**
 * Gets the status of play over cellular on creation and, while the lifecycle is started, registers
 * for updates on the play over cellular setting as well as network changes.
 */
internal class PlaybackOverCellular(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val configRepository: ConfigRepository,
    private val preferencesDataStore: SettingsStore,
    private val downloadManager: DownloadManager?,
    private val contentItemId: String,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Starts as true, so observers see playback as allowed until the first evaluation completes.
     */
    private val cellularAllowed: MutableLiveData<Boolean> = MutableLiveData(true)
    val playOverCellular: LiveData<Boolean> = cellularAllowed
    /**
     * Fetched lazily, on first use by an evaluation or by registration at ON_START.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Only networks that offer internet capability trigger the callback.
     */
    private val networkRequest: NetworkRequest =
        NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()

    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {

                // Network callbacks do not arrive on the main thread, so the work moves to the
                // main dispatcher before the LiveData value is assigned directly.
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

                    val allowed: Boolean = isPlaybackAllowed()

                    cellularAllowed.value = allowed
                }
            }
        }

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            // Each registration here is undone at ON_STOP, so no updates arrive while the owner is
            // stopped.
            preferencesDataStore.settingsPrefs.registerOnSharedPreferenceChangeListener(this)
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } else if (event == Lifecycle.Event.ON_STOP) {
            preferencesDataStore.settingsPrefs.unregisterOnSharedPreferenceChangeListener(this)
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

    init {
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

            val allowed: Boolean = isPlaybackAllowed()

            cellularAllowed.setValue(allowed)
        }
    }

    suspend fun isPlaybackAllowed(): Boolean {

        val hasNetwork: Boolean = context.isNetworkConnected()
        val offlineEnabled: Boolean =
            configRepository.getS3Config().hasOfflineFeature(context)
        val playOverCellular: Boolean =
            preferencesDataStore.getBoolean("play_over_cellular", true)
        val isCellularActive: Boolean =
            ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)
        // For example, with a network connected, the preference off and a metered active network,
        // every term is false and playback is disallowed.
        val isAllowed: Boolean =
            (!hasNetwork && offlineEnabled) || playOverCellular || !isCellularActive
        // A refusal stands when offline is disabled; with offline enabled, only an already
        // downloaded item may play, and a missing download manager means false.
        return if (isAllowed || !offlineEnabled) {
            isAllowed
        } else {
            // Without the allowed connection, only downloaded content may be played
            downloadManager?.isDownloaded(contentItemId) ?: false
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Other settings keys are ignored, since only this preference feeds the decision.
        if (key == "play_over_cellular") {
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

                val allowed: Boolean = isPlaybackAllowed()

                cellularAllowed.value = allowed
            }
        }
    }
}
