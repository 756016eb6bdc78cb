package tv.accedo.one.app.beacon

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.user3.BeaconRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import testhost.AppHost
import testhost.shownTexts
import testhost.waitFor

/** A collected beacon is uploaded by BeaconWorker (made by the app's worker factory) to the config's event batch endpoint. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BeaconUploadJobTest {
    private val host = AppHost()

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        host.stop()
    }

    @Test
    fun collectedBeaconReachesTheEventBatchEndpoint() {
        val server = host.serve()
        val activity = host.launch()
        // the start loads the config that names the endpoint
        waitFor(60) { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        // WorkManager as the app configures it, on a store of this test's own; the device names the
        // app's main process after the package (Robolectric leaves it unset)
        host.app.applicationInfo.processName = host.app.packageName
        // and the network WorkManager waits for is a validated one
        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED).forEach { shadowOf(validated).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        val config = (host.app as Configuration.Provider).workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(host.app, config, WorkManagerTaskExecutor(config.taskExecutor), true))

        runBlocking { BeaconRepository(host.app).sendBeacon(mapOf("event" to "content.playback.progress", "position" to 42)) }

        val batch = waitFor(30) { server.state.events.firstOrNull() }
        assertEquals("""[{"event":"content.playback.progress","position":42}]""", batch.toString())
        assertEquals(0, runBlocking { BeaconRepository(host.app).loadBatch(10).size })
    }
}
