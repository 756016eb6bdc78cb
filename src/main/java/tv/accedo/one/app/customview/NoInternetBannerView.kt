/*
 * Shows a translated network error while connectivity is lost and the view is enabled, and hides
 * the banner otherwise. While attached, it observes the application's shared connectivity data, so
 * each emitted value refreshes the banner; overlay or enabled changes refresh it by querying the
 * connection directly.
 */
package tv.accedo.one.app.customview

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import tv.accedo.one.app.OneApplication
import tv.accedo.one.core.databinding.GlobalBindingContext
import app.util.isNetworkConnected

/**
 * A specialized [BannerView] that monitors network connectivity.
 *
 * This view implements [Observer] for [Boolean] connectivity state. When
 * disconnected, it displays the network connection error message.
 */
class NoInternetBannerView : BannerView, Observer<Boolean> {
    /** Whether the network error banner is shown as an overlay. */
    var shouldShowOverlay = true
        set(value) {
            field = value
            // Re-reads connectivity now so a flag change takes effect without waiting for the next
            // emission.
            updateBanner(context.isNetworkConnected())
        }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStylesRes: Int) : super(context, attrs, defStyleAttr, defStylesRes)

    override fun onChanged(value: Boolean) {
        updateBanner(value)
    }

    fun updateBanner(isNetworkAvailable: Boolean) {
        if (isEnabled && !isNetworkAvailable) {
            val text = GlobalBindingContext.translate("error.networkConnection.message")
            showException(text, shouldShowOverlay)
        } else {
            hide()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observation needs a view-tree lifecycle owner; without one, the banner receives no
        // connectivity updates.
        findViewTreeLifecycleOwner()?.let {
            OneApplication.connectivityData.observe(it, this@NoInternetBannerView)
        }
    }

    override fun onDetachedFromWindow() {
        OneApplication.connectivityData.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun setEnabled(enabled: Boolean) {
        // Compare before calling super, since isEnabled reflects the new value afterwards;
        // repeated same-value calls skip the refresh.
        val change = isEnabled != enabled
        super.setEnabled(enabled)
        if (change) {
            updateBanner(context.isNetworkConnected())
        }
    }
}
