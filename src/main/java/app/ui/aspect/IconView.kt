/*
 * Shows an icon model as an image view. The constructor sizes it from explicit content width and
 * height, or else as wrap-content width with a fixed height from the icon size, and applies
 * margins. On binding, visibility is resolved first. NORMAL icons then get a tinted drawable from
 * the icon value. Other subtypes read a list at the icon's key path in the binding variables, pick
 * a parental guidance rating from it, and show that rating's tinted drawable and description, or
 * clear the image when there is no rating.
 */
package app.ui.aspect

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.binding.DictionaryException
import app.util.appendIconStyle
import app.util.dpToPxInt
import app.util.findParentalGuidanceRating
import app.util.getDrawableResId
import app.util.theme
import app.util.parseHexColor
import app.util.resolveKeyPath
import app.util.setTintedDrawable
import dynamicui.components.VisibilityDelegate
import viewfactory.ViewFactory
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.IconComponent
import tv.accedo.one.core.model.components.isExplicitlySized
import tv.accedo.one.core.model.config.Theme
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

class IconView (
    context: Context,
    oneIcon: IconComponent,
) : AppCompatImageView(context), ViewFactory.BindableView {

    private val icon = oneIcon
    /**
     * Used as the fixed height only when the icon is not explicitly sized.
     */
    private val size = context.dpToPxInt(oneIcon.size.value)
    private val contentHeight: Int = context.dpToPxInt(
        ViewFactoryUtils.resolveDimension(context, oneIcon.contentHeight, 0)
    )
    private val contentWidth: Int = context.dpToPxInt(
        ViewFactoryUtils.resolveDimension(context, oneIcon.contentWidth, 0)
    )
    private val iconBinder = VisibilityDelegate(this, oneIcon)

    init {
        id = generateViewId()
        // Explicit sizing uses both content dimensions, e.g. 40 by 24 dp converted to pixels.
        // Otherwise the width wraps the content and the height is size.
        this.layoutParams = when(oneIcon.isExplicitlySized()) {
            true -> ViewGroup.MarginLayoutParams(contentWidth, contentHeight)
            else -> ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size)
        }.apply {
            this.setMargins(
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneIcon.margins.left, 0)),
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneIcon.margins.top, 0)),
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneIcon.margins.right, 0)),
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneIcon.margins.bottom, 0))
            )
        }
        // FIT_XY stretches the drawable to fill the bounds, ignoring its aspect ratio.
        this.scaleType = ImageView.ScaleType.FIT_XY
        this.adjustViewBounds = true
    }

    override fun unbind() {
        iconBinder.unbind()
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        iconBinder.setBindingContext(bindingContext)
        // NORMAL icons treat value directly as the drawable to tint with the translated colour.
        if (icon.subType == IconComponent.IconSubType.NORMAL) {
            this.setImageDrawable(
                ViewFactoryUtils.createTintedDrawable(
                    context,
                    icon.value,
                    bindingContext.tr(icon.color.colorValue).parseHexColor()
                )
            )
        } else {
            val contentRating = findParentalGuidanceRating(
                try {
                    // A value containing "{{" is translated first. The result is split on dots,
                    // e.g. "a.b.c" becomes the path [a, b, c], and looked up in the binding
                    // variables.
                    val resolved = bindingContext.variables.resolveKeyPath((icon.value.takeIf { it.contains("{{") }?.let { bindingContext.tr(it) } ?: icon.value).split("."))
                    (resolved as? List<*>) ?: throw DictionaryException("KeyPath lookup for path '${icon.value}' has failed.")
                } catch (e: Exception) {
                    // A non-list result or any lookup error yields an empty list, so the rating
                    // search runs on nothing and no exception escapes.
                    emptyList<Any>()
                }
            )
            if (contentRating != null) {
                // The rating pair holds the icon resource name first and the description second.
                val ratingIconRes = contentRating.first
                val style = GlobalBindingContext.current.theme.icon.parentalGuidance.style
                // Only the FILL theme style adds the style to the resource name; other styles use
                // the name as it is.
                val appendedName =
                    if (style == Theme.IconType.FILL) ratingIconRes.appendIconStyle(style) else ratingIconRes
                this.setTintedDrawable(
                    context.getDrawableResId(appendedName),
                    bindingContext.tr(icon.color.colorValue).parseHexColor()
                )

                contentDescription = contentRating.second
            } else this.setImageDrawable(null)
        }
    }

    /**
     * Only the base behaviour runs; there are no children or extra state to reset.
     */
    override fun onRecycle() {
        super.onRecycle()
    }
}
