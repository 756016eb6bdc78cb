/*
 * Wraps an image view in a ConstraintLayout that fills its own size and keeps the component's
 * aspect ratio. The inner view is pinned to all four edges and given a dimension ratio, so its
 * shape comes from that ratio rather than from its own size. The container adds no behaviour of
 * its own: refresh and binding calls pass straight to the inner view, and refresh copies the inner
 * view's visibility so a hidden image also hides its container.
 */
package app.imageview

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import viewfactory.ViewFactory
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

class ImageContainer(
    context: Context,
    private val oneImage: ImageComponent,
    pageProperties: Map<String, Any?>,
    containerProperties: Map<String, Any?>,
    itemTemplateRuleProperties: Map<String, Any?>
) : ConstraintLayout(context), ViewFactory.BindableView {
    /**
     * The inner view creates its own id in its constructor, and the constraints below refer to
     * that id.
     */
    private val imageView = OneImageView(context, oneImage, pageProperties, containerProperties, itemTemplateRuleProperties)

    init {
        id = View.generateViewId()
        tag = oneImage.id
        layoutParams = ViewFactoryUtils.createLayoutParams(
            context,
            oneImage.relativeSizes,
            oneImage.margins,
            oneImage.weight
        )
        addView(imageView)
    }

    /**
     * This block runs after the first init, so this container's id and the added child both exist,
     * which applyTo needs when it constrains the child to this parent.
     */
    init {
        ConstraintSet().apply {
            this.connect(imageView.id, ConstraintSet.START,  id, ConstraintSet.START)
            this.connect(imageView.id, ConstraintSet.END, id, ConstraintSet.END)
            this.connect(imageView.id, ConstraintSet.TOP, id, ConstraintSet.TOP)
            this.connect(imageView.id, ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM)
            this.setDimensionRatio(
                imageView.id,
                ViewFactoryUtils.getDimensionRatio(context, oneImage.aspectRatios)
            )
        }.applyTo(this)
    }

    override fun refresh() {
        imageView.refresh()
        visibility = imageView.visibility
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        imageView.setBindingContext(bindingContext)
    }
}
