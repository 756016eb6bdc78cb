/*
 * A banner that slides down from its top edge to show a message, optionally over a tinted,
 * touch-blocking overlay, and slides back up or is hidden at once. showException sets the text and
 * look, then calls show. With a positive timeout it schedules hide in a coroutine, and hideJob
 * holds that coroutine so a newer message cancels the older hide. The animate methods share the
 * view's single property animator. They clear its listener before cancelling, so an earlier hide
 * cannot set the view to GONE during a show.
 */
package tv.accedo.one.app.customview

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import app.ui.binding.CardItemBinding
import app.util.doOnLayout
import app.util.inflater
import app.util.getViewThemeColor
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import ui.style.findLifecycleOwner

open class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStylesRes: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr, defStylesRes) {
    val binding = CardItemBinding.inflate(context.inflater, this, true)
    private var hideJob: Job? = null

    init {
        visibility = View.GONE

        binding.container.setBackgroundColor(getViewThemeColor(R.color.onePlayerOverlay))
        binding.layout.setBackgroundColor(getViewThemeColor(R.color.oneNotificationBanner))
        binding.titleView.setTextColor(getViewThemeColor(R.color.oneColorOnSurface))
        binding.imageView.setOnClickListener(::onDismissClick)
    }

    fun animateShow(
        startDelay: Long = 0,
        duration: Long = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong(),
    ) {
        isVisible = true
        // Waiting for layout gives a real measuredHeight, so the banner starts one full height
        // above its resting place; a 120 px banner starts at -120 and slides to 0.
        doOnLayout {
            translationY = -measuredHeight.toFloat()
            animate().apply {
                setInterpolator(FastOutSlowInInterpolator())
                setListener(null)
                cancel()
                setStartDelay(startDelay)
                setDuration(duration)
            }.translationY(0f)
        }
    }

    fun animateHide(
        startDelay: Long = 0,
        duration: Long = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong(),
    ) {
        // Made visible and reset to 0 first so the slide always starts from the resting position,
        // even when this is called while the banner is hidden.
        isVisible = true
        translationY = 0f
        animate().apply {
            setInterpolator(FastOutSlowInInterpolator())
            setListener(null)
            cancel()
            setStartDelay(startDelay)
            setDuration(duration)
            setListener(object : Animator.AnimatorListener {
                // Whether the animation ends or is cancelled, the view is left gone and this
                // listener is detached from the shared animator.
                override fun onAnimationEnd(animation: Animator) {
                    isVisible = false
                    setListener(null)
                }

                override fun onAnimationCancel(animation: Animator) {
                    isVisible = false
                    setListener(null)
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
        }.translationY(-measuredHeight.toFloat())
    }

    fun showException(
        text: String,
        showOverlay: Boolean,
        animated: Boolean = false,
        timeout: Long = 0,
    ) {
        // Cancelling any earlier timed hide keeps it from hiding this new message early.
        hideJob?.cancel()
        setOverlayVisible(showOverlay)

        binding.layout.setBackgroundColor(getViewThemeColor(R.color.oneNotificationBanner))
        binding.titleView.setTextColor(getViewThemeColor(R.color.oneColorOnSurface))
        binding.titleView.text = text
        binding.imageView.isVisible = false
        binding.imageView.setOnClickListener(null)
        show(animated = animated)

        // A timeout of 0 or less keeps the banner up until hide is called; if no lifecycle owner
        // is found, no timed hide is scheduled.
        if (timeout > 0) {
            hideJob = findLifecycleOwner()?.launch {
                delay(timeout)
                hide(animated = animated)
            }
        }
    }

    fun hide(animated: Boolean = false) {
        if (animated) {
            animateHide()
        } else {
            visibility = View.GONE
        }
    }

    fun show(animated: Boolean = false) {
        if (animated) {
            animateShow()
        } else {
            visibility = View.VISIBLE
        }
    }

    fun setOverlayVisible(visible: Boolean) = binding.apply {
        if (visible) {
            container.setBackgroundColor(getViewThemeColor(R.color.onePlayerOverlay))
        } else {
            container.background = null
        }
        // While the overlay is shown it is clickable, so touches land on it instead of reaching
        // the views underneath.
        container.isClickable = visible
    }

    private fun onDismissClick(view: View) {
        this@BannerView.visibility = View.GONE
    }
}
