/*
 * Shows a progress value out of 100 read from a binding context, sized and spaced from the
 * component's dp values and painted with a rounded drawable in the theme's progress color. It
 * starts hidden; a VisibilityDelegate handles bind and visibility, and setBindingContext then
 * turns the component's value into a key path and reads the progress from the context variables.
 */
package app.ui.aspect

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.ui.factory.Styles
import theme.ThemeColors
import viewfactory.ViewFactory
import app.util.dpToPxInt
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.resolveKeyPath
import dynamicui.components.DrawableFactory
import dynamicui.components.VisibilityDelegate
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.basic.ProgressBarComponent
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

class OneProgressBarView(
    context: Context,
    private val progressBarComponent: ProgressBarComponent,
) : ProgressBar(context, null, 0, Styles.ProgressBarStyle),
    ViewFactory.BindableView {
    private val progressBinding = VisibilityDelegate(this, progressBarComponent)

    init {
        id = View.generateViewId()
        // Height comes from the component in dp; each margin falls back to 0 when it cannot be
        // resolved.
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dpToPxInt(progressBarComponent.height.value)).apply {
            setMargins(
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, progressBarComponent.margins.left, 0)),
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, progressBarComponent.margins.top, 0)),
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, progressBarComponent.margins.right, 0)),
                context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, progressBarComponent.margins.bottom, 0)),
            )
        }
        // The first color is the theme progress color at 0.2 opacity, the second the same color
        // unchanged.
        progressDrawable =
            DrawableFactory.createProgressDrawable(
                this.getViewColorWithOpacity(ThemeColors.progressColor, 0.2f),
                this.getViewThemeColor(ThemeColors.progressColor),
                rounded = 2f,
            )
        // Bound values are measured against 100; ProgressBar clamps anything outside 0 to 100.
        max = 100
        // By default, hide the progress view.
        visibility = GONE
    }

    override fun bind() {
        progressBinding.bind()
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        progressBinding.updateVisibility(bindingContext)
        // A value starting with "{{" is evaluated against the context to produce the path;
        // otherwise it is the path itself, so "item.progress" splits into ["item", "progress"].
        val resolved = progressBarComponent.value.let {
            if (it.startsWith("{{")) bindingContext.evaluate(it) else it
        }
        // A null or non-Int result, a Double included, sets the progress to 0.
        progress = (bindingContext.variables.resolveKeyPath(resolved.split(".")) as? Int) ?: 0
    }
}
