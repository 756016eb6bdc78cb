package app.drawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable

/**
 * Turns drawable once round over the level range, so a ProgressBar that runs it as its
 * indeterminate drawable spins it.
 */
class SpinnerDrawable(drawable: Drawable) : RotateDrawable() {
    init {
        this.drawable = drawable
        fromDegrees = 0f
        toDegrees = 360f
        isPivotXRelative = true
        isPivotYRelative = true
        pivotX = 0.5f
        pivotY = 0.5f
    }
}
