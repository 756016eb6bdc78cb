package tv.accedo.one.app.bootstrap

import android.view.KeyEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import epg.ui.DayListAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.DeviceSetup
import testhost.click
import testhost.findShown
import testhost.findText
import testhost.focusedTexts
import testhost.onScreen
import testhost.press
import testhost.shownTexts
import testhost.ticked
import testhost.topWindow
import testhost.waitFor
import tv.accedo.one.app.R
import tv.accedo.one.app.navigation.views.OneTopNavigationView
import tv.accedo.one.app.playback.VideoPlayerActivity

/** The launcher on a TV and on a tablet (app.util.isLargeScreen), against the stand-in. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LargeScreensTest(private val qualifiers: String) {
    companion object {
        const val TV = "w960dp-h540dp-land-television-xhdpi"

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun screens() = listOf(arrayOf(TV), arrayOf("w1280dp-h800dp-land-xhdpi"))
    }

    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    private fun launch(): FragmentActivity {
        DeviceSetup.screen(host.app, qualifiers)
        host.serve()
        val activity = host.launch()
        waitFor { ticked { findText(activity.window.decorView, "Mountain Morning") } }
        return activity
    }

    /** Jobs 1, 3, 4: the top navigation; an item's details page shows its title and buttons on the first screen. */
    @Test
    fun theTopNavigationAndAnItemsDetailsPage() {
        val activity = launch()
        val root = activity.window.decorView
        val navigation = activity.findViewById<View>(R.id.navigation_view)
        assertTrue(navigation is OneTopNavigationView && navigation.isShown && findText(navigation, "Live") != null)
        click(findText(root, "Mountain Morning")!!)
        val texts = listOf("Mountain Morning", "A quiet sunrise over the hills.", "Play", "Add to my list", "Download")
        // the details page in place of the home page, each of its texts shown in full
        val views = waitFor(seen = { shownTexts(activity).toString() }) {
            ticked { texts.map { findText(root, it) }.takeIf { it.all { view -> view != null } && findText(root, "City Lights") == null } }
        }
        assertEquals(texts, texts.filterIndexed { i, _ -> onScreen(views[i]) })
    }

    /** Job 18: the top navigation's Live tab; a TV's channel guide lists the chosen channel's day, a tablet's day of a channel reads under one bar. */
    @Test
    fun theGuideListsTheChosenChannelsProgrammes() {
        val activity = launch()
        val root = activity.window.decorView
        click(findText(activity.findViewById(R.id.navigation_view), "Live")!!)
        val channelOne = listOf("Morning News", "Talk of the Town", "Weather Watch", "Evening News")
        val channelTwo = listOf("Nature Hour", "Classic Film", "Science Today")
        if (qualifiers == TV) {
            waitFor { ticked { shownTexts(activity).takeIf { texts -> texts.any { it in channelOne } } } }
            // the picker shows each channel's logo, the first image of its list
            click(waitFor { ticked { findShown(root) { (it.getTag(R.id.coil_image_url) as? String)?.contains("/channel-2/") == true } } })
        } else {
            // the overview's programme of Channel Two opens its day
            click(waitFor { ticked { channelTwo.firstNotNullOfOrNull { findText(root, it) } } })
        }
        // the chosen channel's day under its logo, no channel named in words; on a tablet the guide's title once
        val counts = if (qualifiers == TV) listOf(0, 0, 0) else listOf(0, 0, 1)
        waitFor(seen = { shownTexts(activity).toString() }) {
            ticked { shownTexts(activity).takeIf { texts -> texts.any { it in channelTwo } && texts.none { it in channelOne } &&
                listOf("Channel One", "Channel Two", "Live TV").map { name -> texts.count { it == name } } == counts } }
        }
        assertTrue(findShown(root) { it.id == R.id.image_view && (it as ImageView).drawable != null } != null)
        // one day is checked, and each day's background shows its own state
        val days = (findShown(root) { it is RecyclerView && it.adapter is DayListAdapter } as RecyclerView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) as CheckedTextView }
        }
        assertEquals(1, days.count { it.isChecked })
        assertEquals(days.map { it.isChecked }, days.map { android.R.attr.state_checked in it.background.state })
        // the programme on air, reached by the remote on a TV, shows its info under the list: image, title, air time and Play at once
        val programs = activity.findViewById<RecyclerView>(R.id.ui_programs)
        val rows = (0 until programs.childCount).map { programs.getChildAt(it) }
        val live = rows.first { findText(it, "Live") != null }
        if (qualifiers == TV) {
            repeat(3) { if (days.none { it.isFocused }) press(KeyEvent.KEYCODE_DPAD_DOWN) }
            press(KeyEvent.KEYCODE_DPAD_RIGHT)
            assertTrue(live.isFocused)
        } else click(live)
        val info = activity.findViewById<View>(R.id.fragment_container)
        fun shownInfo(row: View) = waitFor {
            ticked { info.findViewById<ImageView>(R.id.image_view_button_panel).drawable != null &&
                row.findViewById<TextView>(R.id.title_view).text == info.findViewById<TextView>(R.id.footer_view_button_panel).text }.takeIf { it }
        }
        shownInfo(live)
        val parts = listOf(R.id.image_view_button_panel, R.id.footer_view_button_panel, R.id.title_view_button_panel, R.id.action_button_button_panel)
        assertEquals(parts, parts.filter { onScreen(info.findViewById(it)) })
        assertTrue(onScreen(live))
        // its length in the config's format and its description (Channel Two's slots are an hour)
        val title = live.findViewById<TextView>(R.id.title_view).text
        assertEquals(listOf("1h 0m", "$title on Channel Two"), listOf(R.id.detail_view, R.id.subtitle_view_button_panel).map { info.findViewById<TextView>(it).text.toString() })
        if (qualifiers == TV) {
            // the next programme's info as the focus moves on (the one before, for the day's last), then centre on Play plays the channel
            val last = live == rows.last()
            press(if (last) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN)
            shownInfo(rows[rows.indexOf(live) + if (last) -1 else 1])
            press(if (last) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP)
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            assertEquals(listOf("Play"), focusedTexts())
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            val started = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
            assertTrue(started.getParcelableExtra<VideoPlayerActivity.PlaybackExtras>("extra_playback")!!.videoId.startsWith("channel-2~"))
        }
    }

    /** Jobs 1, 3, 4, 13 with a TV's remote: from the top navigation down to a rail's item, into its details page and onto Play. */
    @Test
    fun aRemoteReachesAnItemAndPlaysIt() {
        assumeTrue(qualifiers == TV)
        val activity = launch()
        assertEquals(listOf("Home"), focusedTexts())
        // the focused tab's text reads on its focus box
        assertNotEquals(activity.getColor(R.color.focusBorderColor), (findText(topWindow().findFocus()!!, "Home") as TextView).currentTextColor)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("Mountain Morning"), focusedTexts())
        // the page scrolls a rail below the screen into view as the focus reaches it, and back
        waitFor { ticked { findText(activity.window.decorView, "Channel One") } }
        repeat(2) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(listOf("Channel One"), focusedTexts())
        assertTrue(onScreen(topWindow().findFocus()))
        repeat(2) { press(KeyEvent.KEYCODE_DPAD_UP) }
        assertEquals(listOf("Mountain Morning"), focusedTexts())
        assertTrue(onScreen(topWindow().findFocus()))
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("City Lights"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { ticked { findText(activity.window.decorView, "Play") } }
        // the focus lands on the top navigation or, once the page is laid out, on its first button
        if (waitFor { ticked { focusedTexts().takeIf { it.isNotEmpty() } } } != listOf("Play")) press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("Play"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(VideoPlayerActivity::class.java.name, waitFor { shadowOf(activity).nextStartedActivity }.component?.className)
    }
}
