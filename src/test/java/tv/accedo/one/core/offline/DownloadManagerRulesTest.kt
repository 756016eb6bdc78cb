/*
 * Tests DownloadManagerBase through RecordingManager, a subclass whose store-specific hooks only
 * record starts and report states, under a plain Application. Each download test signs in through
 * Repositories, fetches an item and calls download. It then polls settled while idling the main
 * looper, since the manager publishes its list and errors there. The asserts read the downloads
 * list, the latest error event and what startDownload received. The last test checks descriptor
 * expiry on its own.
 */
package tv.accedo.one.core.offline

import android.app.Application
import android.os.Looper
import app.api.ApiResult
import app.user2.SettingsStore
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import tv.accedo.one.core.model.content.PlaybackDescriptor
import javax.inject.Provider
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.Repositories
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.plugins.interfaces.DownloadManager.OneDownload
import tv.accedo.one.core.resource.ResourceLoader
import app.util.isExpired

/**
 * The download manager's own rules against the stand-in backend: who may download, what a started
 * download holds (the descriptor the item names, subtitles fetched to local files), delete, expiry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadManagerRulesTest {
    private val host = AppHost()
    /**
     * lazy, so Repositories is first built inside setUp after host.serve has run.
     */
    private val repos by lazy { Repositories(host.app) }
    private lateinit var manager: RecordingManager

    /** Records what the base hands to the store-specific start, which completes at once. */
    class RecordingManager(app: Application, content: ContentRepository, playback: PlaybackRepository) :
        DownloadManagerBase(app, OfflineConfig(), content, playback, SettingsStore(app), Provider { System.currentTimeMillis() }) {
        // Every metadata passed to startDownload, in call order.
        val started = mutableListOf<OneDownload.Metadata>()
        // True once the item has left INITIALIZING or any error event has been posted, and null
        // otherwise, which suits a null-checked wait; it never returns false.
        fun settled(id: String): Boolean? =
            if (downloads.value.orEmpty().any { it.metadata.contentItem.id == id && it.state != DownloadState.INITIALIZING } ||
                getLatestErrorEvent().value != null) true else null
        // States come from the record: failed metadata is FAILED, an item startDownload has seen
        // is DOWNLOADED at once, and anything else is INITIALIZING.
        override suspend fun List<OneDownload.Metadata>.toOneDownloads() = map { meta ->
            OneDownload(meta, when {
                meta.failed -> DownloadState.FAILED
                started.any { it.contentItem.id == meta.contentItem.id } -> DownloadState.DOWNLOADED
                else -> DownloadState.INITIALIZING
            })
        }
        // Takes the first video stream; the second test expects its URL to end in
        // /media/video.mp4.
        override fun getBestSupportedOfflineStream(downloadInfo: PlaybackDescriptor.PlaybackInfo) =
            downloadInfo.videoStreams.firstOrNull()
        // Returns add's Boolean, which is true for a MutableList.
        override suspend fun startDownload(metadata: OneDownload.Metadata) = started.add(metadata)
        override suspend fun renewDownload(metadata: OneDownload.Metadata) = true
        override fun pauseDownload(itemId: String) {}
        override fun resumeDownload(itemId: String) {}
        override fun onSharedPreferenceChanged(p: android.content.SharedPreferences?, key: String?) {}
    }

    @Before
    fun setUp() {
        host.serve()
        ResourceLoader.init(host.app)
        manager = RecordingManager(host.app, repos.content, repos.playback)
    }

    @After
    fun tearDown() = host.stop()

    private fun login(email: String) = repos.login(email)

    /**
     * Waits up to 15 s of wall time for settled, idling the main looper each pass. It then idles
     * once more so that anything posted by the last step reaches the observed values. A timeout is
     * not reported here; the asserts report it.
     */
    private fun download(id: String) {
        val item = (runBlocking { repos.content.fetchTvShow(id) } as ApiResult.Success).data
        manager.download(item)
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && manager.settled(id) == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `without download rights the entry is removed and an entitlement error posted`() {
        login("user@example.com")
        download("video-1")
        assertTrue(manager.downloads.value.orEmpty().none { it.metadata.contentItem.id == "video-1" })
        assertEquals(NetworkErrorCodes.ENTITLEMENT_REQUIRED, manager.getLatestErrorEvent().value?.error?.errorCode)
    }

    @Test
    fun `a download gets the descriptor its item names, with subtitles saved locally, and delete removes it`() {
        login("premium@example.com")
        download("video-1")
        val started = manager.started.single()
        assertTrue(started.videoStream.url.endsWith("/media/video.mp4"))
        val subtitle = started.downloadDescriptor.downloadInfo.subtitles.single()
        // The URL doubles as the failure message, so a failure shows where the subtitle points.
        assertTrue(subtitle.url, subtitle.url.startsWith("file:"))
        assertEquals(DownloadState.DOWNLOADED, manager.downloads.value!!.single().state)
        // Off the main thread: the manager publishes its list on Main, which this test thread drives.
        val job = GlobalScope.launch { manager.deleteDownload("video-1") }
        // Polls the delete job for up to 15 s, idling the main looper each pass so the manager's
        // Main-thread updates can run.
        val end = System.currentTimeMillis() + 15_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(manager.downloads.value!!.isEmpty())
    }

    @Test
    fun `a descriptor expires at its epoch`() {
        val validity = DownloadDescriptor.Validity("2030-01-01T00:00:00Z", 1_000L)
        // 1_000_000 counts as expired and 999_999 does not, so with an epoch of 1_000 the boundary
        // falls exactly at 1_000 × 1_000.
        assertTrue(DownloadDescriptor(validity).isExpired(1_000_000L))
        assertTrue(!DownloadDescriptor(validity).isExpired(999_999L))
        // A descriptor with no validity is not expired even at a time near Long.MAX_VALUE.
        assertTrue(!DownloadDescriptor().isExpired(Long.MAX_VALUE - 1))
    }
}
