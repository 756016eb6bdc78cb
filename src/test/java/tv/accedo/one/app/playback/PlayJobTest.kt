package tv.accedo.one.app.playback

import android.app.Notification
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.click
import testhost.findText
import testhost.overlappingTexts
import testhost.playerFragment
import testhost.videoPlayer
import testhost.shownTexts as texts
import tv.accedo.one.app.R
import tv.accedo.one.app.dialogs.OneStillWatchingDialogFragment
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/** Job 13: a signed-in user plays a video from its deeplink, through the launcher, on the config's player plugin. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayJobTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    /** Runs the main looper, moving the clock 100 ms at a time, until [probe] gives a value. */
    private fun <T : Any> play(seen: () -> String = { "" }, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            probe()?.let { return it }
            Thread.sleep(10)
        }
        return probe() ?: throw AssertionError("not seen within 30 s ${seen()}")
    }

    /** Starts the player from the item's playback deeplink, through the launcher. */
    private fun start(id: String): ActivityController<VideoPlayerActivity> {
        val launcher = host.launch(Uri.parse("https://one.example.com/playback/movie/$id"))
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, play { shadowOf(launcher).nextStartedActivity }).setup()
    }

    @Test
    fun aSignedInUserPlaysAVideoThatResumesWhereItStopped() {
        val server = host.serve { it.replace("\"beaconInterval\": \"15\"", "\"beaconInterval\": \"1\"") }
        host.signIn()
        val launcher = host.launch(Uri.parse("https://one.example.com/playback/movie/video-1"))
        val intent = play { shadowOf(launcher).nextStartedActivity }
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()

        // the stand-in's media plays, its progress reaches the stand-in as beacons, and stopping sends the interrupt
        val player = play { videoPlayer(controller.get()) }
        play { player.currentPosition.takeIf { it >= 3000 } }
        val user = server.state.user("user@example.com")!!
        play { user.progress["video-1"]?.takeIf { it.seconds >= 1 } }
        assertEquals(1, server.state.streams[user.id]?.size)
        controller.pause().stop()
        play { server.state.streams[user.id]?.takeIf { it.isEmpty() } }
        val stored = user.progress["video-1"]!!.seconds
        assertTrue(stored >= 3)
        controller.destroy()

        // the second play of the item starts from where the first one stopped
        val again = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        val second = play { videoPlayer(again.get())?.takeIf { it.currentPosition > 0 } }
        assertTrue("${second.currentPosition} vs $stored s", second.currentPosition >= stored * 1000)
        again.pause().stop().destroy()
    }

    /** A movie played to its end is stored as finished (at its end marker), so its next play starts from the beginning. */
    @Test
    fun aMoviePlayedToItsEndReplaysFromTheStart() {
        val server = host.serve()
        host.signIn()
        val first = start("video-1")
        val player = play { videoPlayer(first.get())?.takeIf { it.isPlaying } }
        player.seekTo(player.duration - 500)
        play { player.takeIf { !it.isPlaying && it.currentPosition >= it.duration - 100 } }
        first.pause().stop()
        play { server.state.user("user@example.com")!!.progress["video-1"]?.takeIf { it.finished } }
        first.destroy()

        val again = start("video-1")
        val second = play { videoPlayer(again.get())?.takeIf { it.isPlaying } }
        assertTrue("${second.currentPosition} ms", second.currentPosition < 5000)
        again.pause().stop().destroy()
    }

    /** Still watching: on-demand playback asks before the next item once the viewer has been inactive for the configured time. */
    @Test
    fun onDemandPlaybackAsksIfTheViewerIsStillWatchingAfterTheInactivity() {
        host.serve { it.replace(Regex("\"stillWatching\": \\{[^}]*\\}"), "\"stillWatching\": {\"enabled\": true, \"inactivityThreshold\": \"5s\"}") }
        host.signIn()
        val controller = start("video-1")
        play { videoPlayer(controller.get())?.takeIf { it.currentPosition > 0 } }
        // the viewer touches the player, then leaves it alone for longer than the threshold
        controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        val fragment = playerFragment(controller.get())!!
        fragment.playNextItem("up_next", fragment.viewModel.playbackItem.value!!.contentItem, true)
        val dialog = play { fragment.childFragmentManager.fragments.firstOrNull { it is OneStillWatchingDialogFragment } as? DialogFragment }
        // the question above its two buttons
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(dialog.requireDialog().window!!.decorView))
        controller.pause().stop().destroy()
    }

    /** An item the user is not entitled to shows the entitlement dialog from the stand-in's 403. */
    @Test
    fun anItemWithoutTheEntitlementShowsItsDialog() {
        host.serve()
        host.signIn()
        val controller = start("video-3")
        val fragment = play { playerFragment(controller.get()) }
        val dialog = play({ "${fragment.childFragmentManager.fragments} ${fragment.viewModel.error.value?.errorCode}" }) {
            fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog?.window?.decorView
        }
        val shown = texts(dialog)
        assertTrue(shown.toString(), "Subscription required" in shown)
        controller.pause().stop().destroy()
    }

    /** The media notification shows the playing item, and its pause action pauses the player. */
    @Test
    fun theMediaNotificationsPauseActionPausesThePlayer() {
        host.serve()
        host.signIn()
        // the system's binding of the player screen to the notification service
        val service = Robolectric.buildService(PlaybackNotificationService::class.java).create().get()
        shadowOf(host.app).setComponentNameAndServiceForBindService(ComponentName(host.app, PlaybackNotificationService::class.java), service.onBind(null))
        val controller = start("video-1")
        val player = play { videoPlayer(controller.get())?.takeIf { it.isPlaying } }
        val pause = host.app.getString(R.string.playback_button_pause)
        val shown = play { shadowOf(service).lastForegroundNotification?.takeIf { n -> n.actions.orEmpty().any { it.title == pause } } }
        assertEquals("Mountain Morning", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        shown.actions.first { it.title == pause }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // the action asks the player's media session to pause; Robolectric only records a controller's
        // command, so the test hands it to the session's callback as the system does
        val controls = (player.mediaSession!!.controller.mediaController as MediaController).transportControls
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(controls).lastPerformedAction)
        val session = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(player.mediaSession)
        (session.javaClass.getMethod("getCallback").apply { isAccessible = true }.invoke(session) as MediaSessionCompat.Callback).onPause()
        // paused: once the player's thread has reported where it stopped (on a thread of its own, in its own time),
        // the position stays there over a second of play
        play {
            val paused = player.currentPosition
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            Unit.takeIf { paused == player.currentPosition }
        }
        assertFalse(player.isPlaying)
        controller.pause().stop().destroy()
    }

    /** Picture in picture: where the config enables it and the device has it, the player's button puts the player in a PiP window. */
    @Test
    fun thePipButtonPutsThePlayerInAPictureInPictureWindow() {
        host.serve { it.replace("\"pictureInPicture\": {\n     \"enabled\": false", "\"pictureInPicture\": {\n     \"enabled\": true") }
        host.signIn()
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val controller = start("video-1")
        play { videoPlayer(controller.get())?.takeIf { it.isPlaying } }
        val button = controller.get().findViewById<View>(R.id.image_view_main_container)
        assertTrue(button.isShown)
        button.performClick()
        play { controller.get().takeIf { it.isInPictureInPictureMode } }
        controller.pause().stop().destroy()
    }

    /** Plays [id] on a TV, as the app reads the device again on a configuration change, to a second before its end. */
    private fun playToTheEndOnTv(id: String): ActivityController<VideoPlayerActivity> {
        host.serve()
        host.signIn()
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        host.app.onConfigurationChanged(host.app.resources.configuration)
        val controller = start(id)
        val player = play { videoPlayer(controller.get())?.takeIf { it.isPlaying } }
        player.seekTo(player.duration - 1000)
        return controller
    }

    /** Binge (TV): at the end of an episode the overlay offers the next one, in words. */
    @Test
    fun onTvTheBingeOverlayOffersTheNextEpisode() {
        val controller = playToTheEndOnTv("episode-1")
        play({ texts(controller.get().window.decorView).toString() }) { findText(controller.get().window.decorView, "Next episode") }
        controller.pause().stop().destroy()
    }

    /** Up next (TV): at the end of a movie the overlay offers the other videos, and choosing one plays it. */
    @Test
    fun onTvTheUpNextOverlayOffersTheNextVideos() {
        val controller = playToTheEndOnTv("video-1")
        val fragment = playerFragment(controller.get())!!
        val card = play({ texts(fragment.requireView()).toString() }) { findText(fragment.requireView(), "City Lights") }
        // the cards side by side under the overlay's title, each title on its own card
        assertEquals(emptyList<Pair<String, String>>(), overlappingTexts(fragment.requireView()))
        click(generateSequence(card) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.icon_container) }.first())
        // the player screen switches to the chosen item
        play { playerFragment(controller.get())?.viewModel?.playbackItem?.value?.takeIf { it.contentItem.id == "video-2" } }
        controller.pause().stop().destroy()
    }
}
