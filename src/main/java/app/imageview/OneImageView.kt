/*
 * Loads a bound image URL into an image view, but only once the view has a non-zero measured size,
 * a non-blank URL and a visible state. setBindingContext looks up the URL and a blurhash key on
 * the IO dispatcher, updates visibility, builds a placeholder from the blurhash and then tries to
 * load. If the view has no size yet, a layout listener added on attach tries again after the first
 * non-empty layout. When the parent is an OnePageView, visibility changes either cancel a started
 * load or schedule a delayed one. The resourceLoaded flag stops repeat loads and is cleared on
 * each new binding.
 */
package app.imageview

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import viewfactory.ViewFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.style.setCornerRadius
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.core.model.components.isAspectRatioRequired
import tv.accedo.one.core.model.components.isExplicitlySized
import tv.accedo.one.core.resource.ResourceLoader
import tv.accedo.one.dynamicui.components.page.OnePageView
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import app.util.getBlurhash
import app.util.getImageUrl
import app.util.getPlaceholderDrawable
import dynamicui.components.VisibilityDelegate

internal class OneImageView(
    context: Context,
    private val component: ImageComponent,
    private val pageProperties: Map<String, Any?>,
    private val containerProperties : Map<String, Any?>,
    private val itemTemplateRuleProperties : Map<String, Any?>,
) : AppCompatImageView(context), ViewFactory.BindableView {

    /**
     * Holds the visibility computed from the binding context, which the placeholder, load and
     * corner-radius steps all check.
     */
    private val styleHelper = VisibilityDelegate(this, component)

    init {
        id = View.generateViewId()
        tag = component.id
        // There are three sizing cases: an explicitly sized component gets sized params, a
        // component that needs an aspect ratio gets 0x0 ConstraintLayout params so the parent's
        // constraints and dimension ratio set its size, and any other component gets default
        // params.
        layoutParams = if (component.isExplicitlySized()) {
            ViewFactoryUtils.createSizedLayoutParams(
                context,
                component.relativeSizes,
                component.contentWidth,
                component.contentHeight,
                component.aspectRatios,
                component.margins,
                component.weight
            )
        } else if (component.isAspectRatioRequired()) {
            ConstraintLayout.LayoutParams(0, 0)
        } else {
            ViewFactoryUtils.createLayoutParams(context, component.relativeSizes, component.margins, component.weight)
        }
        scaleType = ViewFactoryUtils.getScaleType(component.contentMode)
    }

    override fun refresh() {
        styleHelper.refresh()
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        // Cleared first so that the new key can load even if an earlier binding already started a
        // load.
        resourceLoaded = false
        imageKey = withContext(Dispatchers.IO) { bindingContext.getImageUrl(component.value) }
        val placeholderUrl = withContext(Dispatchers.IO) {
            bindingContext.getBlurhash(component.value)
        }
        //If the placeholder URL has changed, we discard any stored placeholder
        if (placeholderUrl != currentKey) {
            placeholder = null
        }
        // The blurhash key is kept so that the next binding can tell whether the cached
        // placeholder still matches.
        currentKey = placeholderUrl
        styleHelper.updateVisibility(bindingContext)
        // Visibility must be updated before these two calls because both check it, and the
        // placeholder must exist before the load so it is passed to ResourceLoader.
        loadPlaceholderIfNeeded()
        loadImageIfReady()
        applyCornerRadius()
    }

    private fun applyCornerRadius() {
        // The radius is only set while the view is visible, and it is never cleared otherwise.
        if (component.applyCornerRadius && styleHelper.visibility == View.VISIBLE) {
            this.setCornerRadius(
                ViewFactoryUtils.getCornerRadius(
                    context,
                    containerProperties,
                    itemTemplateRuleProperties,
                    component.applyCornerRadius
                )
            )
        }
    }

    private var resourceLoaded: Boolean = false
    private var imageKey: String = ""
    private var placeholder : Drawable? = null
    private var currentKey : String? = null

    private fun loadImageIfReady() {
        // Example: on a first binding before layout, measuredWidth is 0, so nothing loads and
        // resourceLoaded stays false, which leaves the load to the layout listener.
        if (!resourceLoaded && measuredWidth > 0 && measuredHeight > 0 && imageKey.isNotBlank() && styleHelper.visibility == View.VISIBLE) {
            // The flag is set before the call so that any trigger arriving during or after the
            // load skips it.
            resourceLoaded = true
            ResourceLoader.loadImage(this, imageKey, component.gradients, false, placeholder, false)
        }
    }

    /**
     * A single Runnable instance is kept so that removeCallbacks in scheduleLoad and cancelLoad
     * can find the pending post.
     */
    private val loadTask = Runnable {
        loadImageIfReady()
    }

    // Replaces any pending load with one that runs after a short delay
    private fun scheduleLoad() {
        this.removeCallbacks(loadTask)
        this.postDelayed(loadTask, 500)
    }

    private suspend fun loadPlaceholderIfNeeded() {
        if (styleHelper.visibility == View.VISIBLE) {
            // An existing placeholder is reused, and a new one is built only when it is null,
            // which setBindingContext forces when the blurhash key changes.
            placeholder = placeholder ?: getPlaceholderDrawable(this, currentKey)
        }
    }


    private fun cancelLoad() {
        // This only acts when a load was started, and resetting the flag lets a later VISIBLE
        // change schedule the load again.
        if (resourceLoaded) {
            this.removeCallbacks(loadTask)
            ResourceLoader.cancelImageLoad(this, placeholder)
            resourceLoaded = false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new listener is added on every attach and is removed only after a layout with non-zero
        // size.
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself after the first layout in which both dimensions are
                // non-zero. Posting defers the load until the layout pass has finished.
                if (measuredWidth > 0 && measuredHeight > 0) {
                    v.removeOnLayoutChangeListener(this)
                    post(object : Runnable {
                        override fun run() {
                            loadImageIfReady()
                        }
                    })
                }
            }
        }
        addOnLayoutChangeListener(listener)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown is true only when this view and all its ancestors are visible, so a load is
        // cancelled only when the view is truly hidden and started only when it is really on
        // screen.
        if (changedView.parent is OnePageView && visibility == View.INVISIBLE && resourceLoaded && isShown.not()) {
            cancelLoad()
        } else if (changedView.parent is OnePageView && visibility == View.VISIBLE && resourceLoaded.not() && isShown) {
            scheduleLoad()
        }
    }

}
