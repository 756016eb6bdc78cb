/*
 * Draws cue-point markers over a seek bar and switches the thumb tint between live and normal
 * states. setCuePoints, which may run off the UI thread, copies the list under a lock and posts a
 * redraw. onDraw then takes a locked snapshot and places each marker by its share of duration.
 * Markers appear only once setDuration has given a positive value.
 */
package tv.accedo.one.playercontrols.one

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet

import androidx.core.content.res.ResourcesCompat

import app.util.getViewThemeColor
import tv.accedo.one.app.R

class OneSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    androidx.appcompat.widget.AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var duration: Int = 0

    private var currentlyLive = false

    private val cuePoints = mutableListOf<Int>()
    private val cuePointDrawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_cue_point, null)
    private val cuePointBounds = Rect()
    private val normalThumbTint = this.getViewThemeColor(R.color.seekBarThumbColor)
    private val liveThumbTint = this.getViewThemeColor(R.color.seekBarLiveThumbColor)

    init {
        // currentlyLive is always false here, so the thumb starts with the normal tint.
        thumb.setTint(if (currentlyLive) liveThumbTint else normalThumbTint)
        cuePointDrawable?.setTint(this.getViewThemeColor(R.color.seekBarCuePointColor))
    }

    fun resetInputState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cancelDragAndDrop()
        }
        // Toggling isEnabled after cancelling pending events drops any touch or drag the bar is
        // still tracking.
        cancelPendingInputEvents()
        isEnabled = false
        isEnabled = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A zero duration would divide by zero when computing marker positions below.
        if (duration <= 0 || cuePoints.isEmpty()) return

        val width = measuredWidth - paddingLeft - paddingRight
        val height = measuredHeight - paddingTop - paddingBottom
        if (cuePointDrawable != null) {
            cuePointBounds.left = 0
            cuePointBounds.top = 0
            cuePointBounds.right = cuePointDrawable.intrinsicWidth
            cuePointBounds.bottom = cuePointDrawable.intrinsicHeight

            // The snapshot is copied under the lock, so a concurrent setCuePoints cannot change
            // the list during iteration.
            synchronized(cuePoints) { cuePoints.toList() }.forEach {
                // Multiplying before dividing keeps integer precision: width 1000, duration 200,
                // cue 50 and paddingLeft 20 give x = 270, the marker's left edge.
                val x = width * it / duration + paddingLeft
                cuePointBounds.left = x
                cuePointBounds.right = x + cuePointDrawable.intrinsicWidth
                cuePointBounds.top = height / 2 - cuePointDrawable.intrinsicHeight / 2
                cuePointBounds.bottom = height / 2 + cuePointDrawable.intrinsicHeight / 2
                cuePointDrawable.bounds = cuePointBounds
                cuePointDrawable.draw(canvas)
            }
        }
    }

    /**
     * The lock guards only the list swap; postInvalidate is used so this can be called from any
     * thread.
     */
    fun setCuePoints(cuePoints: List<Int>) {
        synchronized(this.cuePoints) {
            this.cuePoints.clear()
            this.cuePoints.addAll(cuePoints)
        }
        postInvalidate()
    }

    fun setCurrentlyLive(currentlyLive: Boolean) {
        this.currentlyLive = currentlyLive
        thumb.setTint(if (currentlyLive) liveThumbTint else normalThumbTint)
    }

    fun setDuration(duration: Int) {
        // Redraws only when the value actually changes.
        if (this.duration != duration) {
            this.duration = duration
            postInvalidate()
        }
    }
}
