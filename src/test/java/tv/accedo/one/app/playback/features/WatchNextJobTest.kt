package tv.accedo.one.app.playback.features

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms
import app.api.ApiResult
import dagger.hilt.EntryPoints
import diagnostics.DiagnosticsEntryPoint
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.shownTexts
import testhost.videoPlayer
import testhost.waitFor
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.app.search.SearchProvider
import tv.accedo.one.core.databinding.GlobalBindingContext

/** With watchNext enabled, playback progress keeps one Watch Next row for the item at the player's position, which plays it from the TV launcher, and a fully watched item leaves it. */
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
        host.signIn()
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

        // the TV launcher reads the row's intent URI and opens it as a VIEW intent: the manifest resolves it to the app, which plays the item
        val intentUri = host.app.contentResolver.query(WatchNextPrograms.CONTENT_URI, arrayOf(android.media.tv.TvContract.WatchNextPrograms.COLUMN_INTENT_URI), null, null, null)!!
            .use { it.moveToFirst(); Uri.parse(it.getString(0)) }
        val open = Intent(Intent.ACTION_VIEW, intentUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val target = Class.forName(host.app.packageManager.resolveActivity(open, 0)!!.activityInfo.name).asSubclass(Activity::class.java)
        val started = waitFor { shadowOf(Robolectric.buildActivity(target, open).setup().get()).nextStartedActivity }
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup()
        val user = host.server!!.state.user("user@example.com")!!
        waitFor { host.server!!.state.streams[user.id]?.takeIf { it.isNotEmpty() } }
        player.pause().stop().destroy()

        WatchNextManager.removeFromWatchNext(host.app, "video-1")
        assertEquals(0, WatchNextManager.getWatchNextPrograms(host.app).size)
    }

    /** Played from its deeplink through the launcher and left after 3 s, the item's row holds where playback stood. */
    @Test
    fun leavingThePlayerLeavesTheRowAtThePlayersPosition() {
        host.serve { it.replace("\"watchNext\": []", "\"watchNext\": [{\"enabled\": true, \"key\": \"watchNext\"}]") }
        val launcher = host.launch(Uri.parse("https://one.example.com/playback/movie/video-1"))
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, waitFor { shadowOf(launcher).nextStartedActivity }).setup()
        val player = waitFor { videoPlayer(controller.get()) }
        // the clock moves 100 ms a step while the media plays to 3 s
        var steps = 0
        while (player.currentPosition < 3000 && steps++ < 300) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        controller.pause().stop()
        val row = WatchNextManager.getWatchNextPrograms(host.app).single()
        assertEquals(player.currentPosition, row.lastPlaybackPositionMillis)
        assertEquals(player.duration, row.durationMillis)
        controller.destroy()
    }
}
