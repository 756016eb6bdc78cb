/*
 * Drives SkipButtonManager with a VideoPlayer made by java.lang.reflect.Proxy, whose position the
 * test sets through a field and whose seekTo calls it records. The item has a skippable cue at 5
 * 000–20 000 ms and a non-skippable one at 30 000–40 000 ms. The button is expected to be visible
 * only inside the first, and a click seeks to that cue's end.
 */
package tv.accedo.one.playercontrols

import android.app.Activity
import android.view.View
import android.widget.Button
import app.plugins.PluginLoader.VideoPlayerSession
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.PlaybackDescriptor.Markers.ChapterMarker
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.playercontrols.one.SkipButtonManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SkipMarkerRuleTest {
    /**
     * Read by the proxy at each getCurrentPosition call, so setting it changes what the manager
     * sees next.
     */
    private var position = 0
    private val seeks = mutableListOf<Int>()

    @Test
    fun theSkipButtonShowsOnlyInsideASkippableCueAndSkipsToItsEnd() {
        val cues = listOf(
            ChapterMarker(startMs = 5_000, endMs = 20_000, skippable = true, type = "intro"),
            ChapterMarker(startMs = 30_000, endMs = 40_000, skippable = false, type = "recap"),
        )
        val item = PlaybackItem(PlaybackDescriptor(markers = PlaybackDescriptor.Markers(cues = cues)), ContentItem(mapOf("id" to "v1")), null)
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoPlayer::class.java)) { _, method, args ->
            when (method.name) {
                "getPlaybackItem" -> item
                "getCurrentPosition" -> position
                "seekTo" -> seeks.add(args[0] as Int).let { null }
                else -> when (method.returnType) {
                    // Primitive returns get 0 or false because a proxy handler returning null for
                    // a primitive return type makes the call throw NullPointerException; void and
                    // object returns take null.
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        } as VideoPlayer
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = Button(activity).apply { visibility = View.GONE }
        activity.setContentView(button)
        val manager = SkipButtonManager().apply {
            buttonView = button
            this.player = VideoPlayerSession(player, null, emptyList())
        }

        // The controls come up at positions outside, inside the skippable cue and inside the
        // non-skippable one.
        fun controlsShownAt(ms: Int): Int {
            position = ms
            manager.onControllerVisibilityChanged(true)
            // Lets anything the manager posts to the main looper within 500 ms run before the
            // visibility is read.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            return button.visibility
        }
        // 4 999 is 1 ms before the intro starts, and 35 000 lies in the recap, which is not
        // skippable; the visible case runs last so the click below hits a shown button.
        assertEquals(View.GONE, controlsShownAt(4_999))
        assertEquals(View.GONE, controlsShownAt(35_000))
        assertEquals(View.VISIBLE, controlsShownAt(12_000))
        button.performClick()
        assertEquals(listOf(20_000), seeks)
    }
}
