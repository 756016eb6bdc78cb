package tv.accedo.one.app.playback.features

import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms
import app.api.ApiResult
import dagger.hilt.EntryPoints
import diagnostics.DiagnosticsEntryPoint
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.shownTexts
import testhost.waitFor
import tv.accedo.one.app.search.SearchProvider
import tv.accedo.one.core.databinding.GlobalBindingContext

/** With watchNext enabled, playback progress keeps one Watch Next row for the item, and a fully watched item leaves it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WatchNextJobTest {
    private val host = AppHost()

    @After
    fun tearDown() {
        host.app.contentResolver.delete(WatchNextPrograms.CONTENT_URI, null, null)
        host.stop()
    }

    @Test
    fun progressUpsertsOneRowAndRemovalClearsIt() {
        host.serve { it.replace("\"watchNext\": []", "\"watchNext\": [{\"enabled\": true, \"key\": \"watchNext\"}]") }
        val activity = host.launch()
        waitFor(60) { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        host.app.contentResolver.delete(WatchNextPrograms.CONTENT_URI, null, null)
        val s3Config = EntryPoints.get(host.app, DiagnosticsEntryPoint::class.java).configRepository().getS3Config()
        val repository = EntryPoints.get(host.app, SearchProvider.RepositoryProvider::class.java).repository
        val item = (runBlocking { repository.getItem("video-1", "ITEM") } as ApiResult.Success).data!!

        // as the WatchNext feature calls it on each progress report
        val context = GlobalBindingContext.withElement(item)
        WatchNextManager.upsertWatchNext(host.app, context, s3Config, 60_000, 10_000)
        WatchNextManager.upsertWatchNext(host.app, context, s3Config, 60_000, 20_000)
        val row = WatchNextManager.getWatchNextPrograms(host.app).single()
        assertEquals("video-1", row.internalProviderId)
        assertEquals("Mountain Morning", row.title)
        assertEquals(20_000, row.lastPlaybackPositionMillis)

        WatchNextManager.removeFromWatchNext(host.app, "video-1")
        assertEquals(0, WatchNextManager.getWatchNextPrograms(host.app).size)
    }
}
