/*
 * Draws a border over a parent view: a 5-pixel stroke in the theme border colour, sized to the
 * parent's measured width and height. Visibility is controlled only through alpha, and the
 * drawable starts transparent unless isVisible is true.
 */
package drawables

import android.graphics.drawable.GradientDrawable
import android.view.View
import app.util.getViewThemeColor
import theme.ThemeColors
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

class RoundedBorderDrawable(
    private val parent: View,
    pageProperties: Map<String, Any?>,
    containerProperties: Map<String, Any?>,
    itemTemplateProperties: Map<String, Any?>,
    applyCornerRadius: Boolean,

    isVisible: Boolean = false
) : GradientDrawable() {

    init {
        setStroke(5, parent.getViewThemeColor(ThemeColors.borderColor))

        // If the parent has not been measured yet, this gives 0×0 bounds; applyAlpha corrects them
        // later.
        setBounds(0, 0, parent.measuredWidth, parent.measuredHeight)

        //一般來說border的半徑要稍微比container小，不然會看到background有點溢出來。
        cornerRadius = (ViewFactoryUtils.getCornerRadius(parent.context, containerProperties, itemTemplateProperties, applyCornerRadius) - 2f).coerceAtLeast(0f)
        // Only the two extremes are used here: 255 is fully opaque and 0 is fully hidden.
        alpha = if (isVisible) {
            255
        } else {
            0
        }
    }

    fun applyAlpha(to: Int) {
        // Bounds are reset only when the measured size has changed, for example from 0×0 at
        // construction to 200×100 after layout.
        if (bounds.width() != parent.measuredWidth || bounds.height() != parent.measuredHeight) {
            setBounds(0, 0, parent.measuredWidth, parent.measuredHeight)
        }

        this.alpha = to
    }

    fun applyVisibility(visible: Boolean) {
        // Goes through applyAlpha so that the bounds are refreshed together with the alpha.
        applyAlpha(if (visible) {
            255
        } else {
            0
        })
    }
}
