/*
 * Checks the resume, fully-watched and up-next rules of playback. Stored progress converts to a
 * start position. A VideoPlayerSession built around a dynamic-proxy VideoPlayer judges the
 * player's position against marker seconds. A CountdownController, driven by the main looper's
 * clock, hands the next item to its callback when it runs out.
 */
package app.playback

import android.app.Activity
import android.widget.TextView
import app.plugins.PluginLoader.VideoPlayerSession
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaybackRulesTest {

    /** A session whose player reports the given duration and position (ms). */
    private fun session(durationMs: Int, positionMs: Int): VideoPlayerSession {
        // The proxy answers getDuration and getCurrentPosition with the given ints, and every
        // other method returns null.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoPlayer::class.java)) { _, method, _ ->
            when (method.name) {
                "getDuration" -> durationMs
                "getCurrentPosition" -> positionMs
                else -> null
            }
        } as VideoPlayer
        return VideoPlayerSession(player, null, emptyList())
    }

    @Test
    fun playbackResumesFromTheStoredPositionUnlessFinishedOrInTheLastPercent() {
        val watched = PlaybackDescriptor.Watched(progress = PlaybackDescriptor.Watched.Progress(percentage = 7, seconds = 42))
        // Seconds decide the position: 42 s becomes 42_000 ms even though the percentage is 7.
        assertEquals(42_000L, watched.watchedPositionMillis())
        val finished = PlaybackDescriptor.Watched(progress = PlaybackDescriptor.Watched.Progress(seconds = 42, finished = true))
        assertEquals(0L, finished.watchedPositionMillis())
        assertEquals(300_000L, resolveResumeMillis(600_000L, 300_000L))
        // 594_000 of 600_000 leaves 6_000 ms, exactly the last 1 %, so playback starts from 0.
        assertEquals(0L, resolveResumeMillis(600_000L, 594_000L))
    }

    @Test
    fun anItemIsFullyWatchedFromItsFullyWatchedMarkerOrElseItsEndMarker() {
        // Markers are in seconds and positions in milliseconds: fullyWatched 540 is reached at
        // 540_000 ms, so 539_999 is not yet fully watched.
        val markers = PlaybackDescriptor.Markers(end = 590, fullyWatched = 540)
        assertFalse(session(600_000, 539_999).isFullyWatched(markers))
        assertTrue(session(600_000, 540_000).isFullyWatched(markers))
        assertTrue(session(600_000, 590_000).isFullyWatched(PlaybackDescriptor.Markers(end = 590)))
        assertFalse(session(600_000, 589_000).isFullyWatched(PlaybackDescriptor.Markers(end = 590)))
        // Without markers the content end counts; an unknown duration never counts.
        assertTrue(session(600_000, 600_000).isFullyWatched(null))
        // A reported duration of 0 with empty markers is never fully watched, even at position 0.
        assertFalse(session(0, 0).isFullyWatched(PlaybackDescriptor.Markers()))
    }

    @Test
    fun upNextCountsDownOnceASecondAndThenPlaysTheNextItem() {
        // The countdown ticks through the view, so the view is shown in an activity window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val text = TextView(activity).also { activity.setContentView(it) }
        val countdown = CountdownController(text, "upNext.countdown")
        var played: ContentItem? = null
        countdown.onCountdownFinished = { played = it }
        val next = ContentItem(mapOf("id" to "next-episode"))
        countdown.start(3, next)
        // After 1.5 s of looper time the countdown from 3 has not finished, so nothing has played;
        // by 2.5 s in total the callback has received the next item.
        ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS)
        assertNull(played)
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        assertEquals(next, played)
        // A finished countdown stays finished when its screen resumes.
        played = null
        // Calling resumeCountdown on a finished countdown must not call onCountdownFinished again.
        countdown.resumeCountdown()
        assertNull(played)
    }
}
