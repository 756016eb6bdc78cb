package app.login2

import android.view.ViewGroup
import tv.accedo.one.core.resource.ResourceLoader
import ui.style.clipToRoundedOutline
import ui.style.resolveColor
import ui.style.resolveColorWithOpacity
import ui.style.setRippleColor

class LogoItemViewHolder(parent: ViewGroup) : BaseItemViewHolder(parent, 2131558436) {
    init {
        itemView.setBackgroundColor(resolveColor(2131100003))
        // The corner radius comes from a dimension resource, rounded to whole pixels.
        itemView.clipToRoundedOutline(
            parent.context.resources.getDimensionPixelSize(
                2131165281
            )
        )
        itemView.setRippleColor(2131099963, 0.2f)
        titleView.setTextColor(resolveColorWithOpacity(2131099963, 0.9f))
        // The app logo loads only when this layout has a logo view.
        logoView?.let {
            with(ResourceLoader) { it.loadAppImage(ResourceLoader.AppImage.APP_LOGO) }
        }
    }
}
