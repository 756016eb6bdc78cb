package tv.accedo.one.app.beacon

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.user2.SettingsStore
import app.user3.BeaconRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import testhost.AppHost
import testhost.click
import testhost.findText
import testhost.ticked
import testhost.videoPlayer
import testhost.waitFor
import tv.accedo.one.app.R
import tv.accedo.one.app.playback.VideoPlayerActivity

/**
 * A download played offline queues the playback's progress events; once the device is online again BeaconWorker
 * (made by the app's worker factory) uploads them in a batch to the config's event batch endpoint.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BeaconUploadJobTest {
    private val host = AppHost()

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        host.stop()
    }

    // the details page's buttons follow the download while its window is shown, which Robolectric reports in its native graphics mode
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun offlinePlayQueuesBeaconsThatReachTheEventBatchEndpointOnline() {
        val server = host.serve()
        host.signIn("premium@example.com")
        SettingsStore(host.app).settingsPrefs.edit().putBoolean("download_over_wifi_only", false).commit()
        val activity = host.launch(Uri.parse("oneapp:/details/VIDEO/ITEM/video-1"))
        val root = activity.window.decorView
        click(waitFor { ticked { findText(root, "Download") } })
        waitFor { ticked { findText(root, "Downloaded") } }
        // WorkManager as the app configures it, on a store of this test's own; the device names the
        // app's main process after the package (Robolectric leaves it unset)
        host.app.applicationInfo.processName = host.app.packageName
        val config = (host.app as Configuration.Provider).workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(host.app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)
        fun network(vararg capabilities: Int) {
            val network = ShadowNetworkCapabilities.newInstance().also { c -> capabilities.forEach { shadowOf(c).addCapability(it) } }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, network)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, network) }
        }

        // offline, Play plays the downloaded copy and its progress is queued
        network()
        click(findText(root, "Play")!!)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, waitFor { shadowOf(activity).nextStartedActivity }).setup()
        waitFor { ticked { videoPlayer(player.get())?.takeIf { it.currentPosition > 2000 } } }
        // the player reports its progress as it starts (maybe before it knows the video's length), each beacon interval (the
        // config's 15 s, longer than the video) and where the user pauses it, each report on a background thread of its own
        // (VideoPlayerViewModel.sendPlaybackProgress), which finds the device offline and queues the event for BeaconWorker
        click(player.get().findViewById(R.id.play_pause_button))
        waitFor(60) { ticked { runBlocking { BeaconRepository(host.app).loadBatch(10) }.takeIf { it.isNotEmpty() } } }
        player.pause().stop().destroy()
        assertTrue(server.state.events.isEmpty())

        // online again (WorkManager waits for a validated network), the queued events go out in one batch when the app's work has run
        // told again while waiting, as a device re-reports its network: WorkManager may start following it only then
        val work = WorkManager.getInstance(host.app)
        val runs = waitFor(60) {
            network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
            work.getWorkInfosForUniqueWork("updateBeacons").get().takeIf { it.isNotEmpty() && it.all { run -> run.state.isFinished } }
        }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), runs.map { it.state }.distinct())
        val batch = server.state.events.first().toString()
        assertTrue(batch, """"event":"content.playback.progress","itemId":"video-1"""" in batch)
        assertEquals(0, runBlocking { BeaconRepository(host.app).loadBatch(10).size })
    }
}
