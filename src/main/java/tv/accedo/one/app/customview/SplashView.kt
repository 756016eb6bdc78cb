package tv.accedo.one.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import app.util.getActivity
import app.util.getViewThemeColor
import app.util.inflateView
import app.util.isTablet
import app.util.isTelevisionDevice
import tv.accedo.one.app.R

class SplashView : ConstraintLayout {
    /** Callback invoked when the view has been hidden. */
    var onDismiss: (() -> Unit)? = null

    /**
     * The lookup is lazy so it runs only after the constructor has inflated the layout.
     */
    val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.splash_progress_bar) }

    /** The delayed start of a fade, which show() takes back. */
    private var pendingFade: Runnable? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        context.inflateView(R.layout.splash_content, this, true)

        setBackgroundResource(R.color.splash_background)

        DrawableCompat.setTint(
            progressBar.progressDrawable,
            getViewThemeColor(R.color.splash_progress)
        )
    }

    /**
     * Fades out the view and notifies the listener by [onDismiss].
     *
     * @param delay The time in milliseconds to wait before starting the fade.
     * The default is 2000 for TVs, 1000 for tablets and 600 for other devices.
     */
    fun fadeOut(
        delay: Long = when {
            context.isTelevisionDevice -> 2000L
            context.isTablet -> 1000L
            else -> 600L
        },
    ) {
        // If the view is already hidden or transparent, nothing happens and onDismiss is not
        // called.
        if (isVisibleAndOpaque) {
            // A delay of zero hides the view at once without animating, and calls onDismiss
            // synchronously.
            if (delay == 0L) {
                visibility = View.GONE
                alpha = 0f
                onDismiss?.invoke()
            } else {
                // The fade starts after the delay and lasts 500 ms. With the TV default, the view
                // is gone about 2500 ms after the call.
                postDelayed(Runnable {
                    animate()
                        .setDuration(500)
                        .withEndAction {
                            visibility = View.GONE
                            // Alpha is left at 0, so isVisibleAndOpaque stays false until show()
                            // resets it.
                            alpha = 0f
                            onDismiss?.invoke()
                        }
                        .alpha(0f)
                }.also { pendingFade = it }, delay)
            }
        }
    }

    val isVisibleAndOpaque: Boolean
        get() = visibility == View.VISIBLE && alpha > 0f

    /** Shows the view, visible and opaque, and cancels any fade that is pending or running. */
    fun show() {
        removeCallbacks(pendingFade)
        animate().cancel()
        animation?.cancel()
        alpha = 1f
        visibility = View.VISIBLE
    }

    /** Whether the splash still covers the screen. */
    fun isShowing(): Boolean = isVisibleAndOpaque

    /** Shows the splash with its progress bar while the start loads. */
    fun showLoading() {
        show()
        progressBar.visibility = View.VISIBLE
    }

    /** Fades the splash out after the device's default delay. */
    fun hide() = fadeOut()

    /** Fades the splash out after [delay] ms; 0 hides it at once. */
    fun dismiss(delay: Long) = fadeOut(delay)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The window background is set on every attach.
        context.getActivity()?.window?.setBackgroundDrawableResource(R.color.page_background)
    }
}
