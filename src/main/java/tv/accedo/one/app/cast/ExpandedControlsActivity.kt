/*
 * Reads chapter markers from the custom data of the media on the cast device and follows playback
 * progress once a second. A button is labelled for the chapter under the playhead and hidden
 * outside chapters. onCreate fills the chapter list and adds the button, and onStart and onStop
 * attach and detach the progress listener. Each progress tick runs updateChapterButton, which sets
 * the currentChapter that the click handler seeks past.
 */
package tv.accedo.one.app.cast

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import android.widget.RelativeLayout.ABOVE
import android.widget.RelativeLayout.ALIGN_PARENT_END
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import app.cast.setRemoteIndicatorTint
import app.page.parser.PageResponseParser
import app.util.dpToPxInt
import app.util.findChapterAt
import app.util.getDrawableSafe
import app.util.getThemeColor
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import kotlinx.serialization.decodeFromString
import app.logging.Logger
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.content.PlaybackDescriptor
import ui.style.applyDesign

/**
 * Expanded cast controller that shows a button for skipping the current chapter
 * of the media playing on the cast device.
 */
class ExpandedControlsActivity : ExpandedControllerActivity() {
    /**
     * Taken from the UI media controller in onCreate; the null-safe calls below turn every remote
     * action into a no-op when it is missing.
     */
    private var remoteMediaClient: RemoteMediaClient? = null
    /**
     * The chapter the button currently describes; each new lookup is compared with it so the
     * button changes only on a chapter transition.
     */
    private var currentChapter: PlaybackDescriptor.Markers.ChapterMarker? = null
    private val chapters = ArrayList<PlaybackDescriptor.Markers.ChapterMarker>()

    /**
     * Built on first use and placed with RelativeLayout rules above R.id.up_container at the
     * parent's end, so it lays out as intended only inside a RelativeLayout. It starts hidden
     * until a progress update finds a chapter.
     */
    private val chapterButton by lazy {
        AppCompatButton(this).apply {
            setOnClickListener(::skipChapter)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                dpToPxInt(40)
            ).apply {
                addRule(ABOVE, R.id.up_container)
                addRule(ALIGN_PARENT_END)
                setMargins(0, 0, dpToPxInt(10), dpToPxInt(20))
            }
            applyDesign(ButtonComponent.Design.PRIMARY)
            setTextAppearance(context, R.style.ChapterButtonText)
            setPaddingRelative(
                dpToPxInt(24),
                resources.getDimensionPixelSize(R.dimen.space_050),
                dpToPxInt(24),
                resources.getDimensionPixelSize(R.dimen.space_050)
            )
            // A missing drawable just leaves the button without an icon; otherwise the icon is
            // tinted with the text colours so both follow the same state.
            val nextDrawable = context.getDrawableSafe("next")
            nextDrawable?.setTintList(textColors)
            setCompoundDrawablesWithIntrinsicBounds(nextDrawable, null, null, null)
            isVisible = false
        }
    }

    private val progressListener = RemoteMediaClient.ProgressListener(::onPlaybackProgress)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        remoteMediaClient = getUIMediaController().remoteMediaClient
        // Without custom data nothing is set up; a decode failure or a parent that is not a
        // RelativeLayout returns from onCreate before the button is added.
        remoteMediaClient?.mediaInfo?.customData?.let { customData ->
            val markersString = customData.optString("chapterMarkers", "[]")

            // A missing chapterMarkers key defaults to an empty JSON array, which decodes to an
            // empty chapter list.
            val markers = try {
                val jsonB = PageResponseParser.DEFAULT_JSON
                jsonB.decodeFromString<List<PlaybackDescriptor.Markers.ChapterMarker>>(markersString)
            } catch (exc: Exception) {
                Logger.error(exc, "Failed to decode chapter markers from cast media info")
                return
            }
            Logger.debug("Received chapter markers from cast media info: $markers")
            chapters.addAll(markers)

            val layout = (findViewById<View>(R.id.up_container).parent as? RelativeLayout) ?: return
            layout.addView(chapterButton)
        }
    }

    /** Sets up the cast button in the menu. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_cast, menu)
        val item = CastButtonFactory.setUpMediaRouteButton(
                this, menu, R.id.media_route_menu_item)
        // The tint is applied only when the action view is a MediaRouteButton; true is returned
        // either way so the menu is shown.
        val mediaButton = item.actionView as? MediaRouteButton ?: return true
        mediaButton.setRemoteIndicatorTint(this.getThemeColor(R.color.colorRemoteIndicator))

        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // No action needed
    }

    override fun onStart() {
        super.onStart()

        remoteMediaClient?.run {
            // Removing first keeps a repeated onStart from registering the listener twice; updates
            // then arrive every 1,000 ms.
            removeProgressListener(progressListener)
            addProgressListener(progressListener, 1_000)
        }
    }

    override fun onStop() {
        remoteMediaClient?.removeProgressListener(progressListener)

        super.onStop()
    }

    private fun skipChapter(view: View?) {
        seekToChapterEnd()
    }

    private fun onPlaybackProgress(position: Long, duration: Long) {
        updateChapterButton(position)
    }

    private fun updateChapterButton(playbackPosition: Long) {
        val chapter = chapters.findChapterAt(playbackPosition.toInt())
        if (chapter == currentChapter) {
            return
        }
        currentChapter = chapter
        if (chapter != null) {
            // The label key is built from the chapter type, so a type of X uses the translation
            // key videoPlayerControlsView.cues.X.
            val text = GlobalBindingContext.translate("videoPlayerControlsView.cues.${chapter.type}")
            chapterButton.text = text
            chapterButton.visibility = View.VISIBLE
        } else {
            chapterButton.visibility = View.GONE
        }
    }

    private fun seekToChapterEnd() {
        val client = remoteMediaClient ?: return
        // With no current chapter, for example when a tap comes just after playback left one, the
        // tap does nothing.
        val chapter = currentChapter ?: return
        client.seek(chapter.endMs)
    }
}
