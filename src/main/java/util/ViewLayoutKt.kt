package util

import android.view.View
import android.view.ViewTreeObserver

/** Runs [block] once the view has a measured size: at once if it has one, else after its next layout. */
inline fun <T : View> T.afterMeasured(crossinline block: T.() -> Unit) {
    if (measuredWidth > 0 && measuredHeight > 0) {
        block()
        return
    }
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                block()
            }
        }
    })
}

/** Sets the start padding, keeping the other three. */
fun View.setStartPadding(start: Int) = setPaddingRelative(start, paddingTop, paddingEnd, paddingBottom)
