/*
 * Throttles arrow-key scrolling and, for vertical focus moves, replaces the default
 * reveal-the-rectangle scroll with one that centres the newly focused view, or its whole item card
 * when a Button was focused. arrowScroll records the key direction, the current focus and the
 * focus that FocusFinder predicts. computeScrollDeltaToGetChildRectOnScreen consumes that
 * prediction once, executeKeyEvent marks horizontal D-pad keys, and onScrollChanged stamps the
 * time used for throttling.
 */
package tv.accedo.one.app.customview

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.core.widget.NestedScrollView
import app.ui.aspect.OneItemTemplateView as AspectRatioItemTemplateView
import app.ui.aspect.OneItemTemplateView
import app.util.findAncestorOfType
import ui.style.isDescendantOf

/**
 * Extension of [NestedScrollView] that properly handles focus further down the view stack.
 *
 * Making sure any focusable component further down the visual tree (such as for example a button
 * in an item card) will bring the entire component into view instead of only the visible part of
 * the button that got focused.
 */
class FocusHandlingScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NestedScrollView(context, attrs, defStyleAttr) {

    private var lastScrollTimeMs: Long = 0
    private var lastKeyDirection = 0
    private var lastFocused: View? = null
    private var nextFocus: View? = null

    private var lastFocusTimeMs: Long = 0

    override fun arrowScroll(direction: Int): Boolean {
        val interval = SystemClock.uptimeMillis() - lastScrollTimeMs
        // A key that arrives within MIN_TIME_BETWEEN_SCROLLS_MS of the last scroll change is
        // consumed without moving focus or scrolling.
        if (interval < MIN_TIME_BETWEEN_SCROLLS_MS) {
            return true
        }

        lastKeyDirection = direction
        val currentFocus = findFocus()
        lastFocused = currentFocus
        nextFocus = FocusFinder.getInstance().findNextFocus(this, if (currentFocus === this) null else currentFocus, direction)

        return super.arrowScroll(direction)
    }

    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        val interval = SystemClock.uptimeMillis() - lastFocusTimeMs
        if (interval < MIN_TIME_BETWEEN_FOCUS_SCROLLS_MS) {
            return 0
        }

        if (lastFocused == null) {
            return 0
        }

        // Clearing the prediction here means only the first reveal request after an arrow key
        // scrolls; later requests return 0.
        val nextFocus = nextFocus ?: return 0
        this.nextFocus = null
        // Horizontal moves within a row never scroll vertically.
        if (lastKeyDirection == View.FOCUS_LEFT || lastKeyDirection == View.FOCUS_RIGHT) {
            return 0
        }

        if (nextFocus is Button) {
            // Making sure to include the parent card item
            val aspectRatioItem = findAncestorOfType<AspectRatioItemTemplateView>(nextFocus)
                ?: findAncestorOfType<OneItemTemplateView>(nextFocus)
            if (aspectRatioItem?.isDescendantOf(this) == true) {
                aspectRatioItem.getDrawingRect(rect)
                offsetDescendantRectToMyCoords(aspectRatioItem, rect)
            }
        }

        val rectHeight = rect.height()
        // Pads the rect equally above and below so the item ends up near the centre. With a height
        // of 1000, a rect height of 200 and a fading edge of 20, (800 / 2) - 40 = 360, so rect.top
        // moves up by 360 px.
        val vSlack = ((height - rectHeight) / 2) - (2 * verticalFadingEdgeLength)
        if (vSlack > 0) {
            rect.top -= vSlack
            rect.bottom += vSlack
        }

        lastFocusTimeMs = SystemClock.uptimeMillis()

        // The delta is returned even when the rect is already fully visible, so every vertical
        // focus move re-centres.
        return rect.top - scrollY
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        lastKeyDirection = when (event.keyCode) {
            // Recorded before super handles the key so a later reveal request sees a horizontal
            // move.
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            else -> lastKeyDirection
        }

        return super.executeKeyEvent(event)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        lastScrollTimeMs = SystemClock.uptimeMillis()
    }

}

private const val MIN_TIME_BETWEEN_SCROLLS_MS = 16L
private const val MIN_TIME_BETWEEN_FOCUS_SCROLLS_MS = 16L
