/*
 * Holder for the logo item layout that gives the card a tab background, rounded corners, a ripple
 * and a title color, then loads the app logo image into the logo view.
 */
package app.login2

import android.view.ViewGroup
import tv.accedo.one.app.R
import tv.accedo.one.core.resource.ResourceLoader
import ui.style.clipToRoundedOutline
import ui.style.resolveColor
import ui.style.resolveColorWithOpacity
import ui.style.setRippleColor

class LogoItemViewHolder(parent: ViewGroup) : BaseItemViewHolder(parent, R.layout.login_tab_item_logo) {
    init {
        itemView.setBackgroundColor(resolveColor(R.color.tab_item_background))
        // The corner radius is read in pixels from a dimension resource, so it scales with screen
        // density.
        itemView.clipToRoundedOutline(
            parent.context.resources.getDimensionPixelSize(
                R.dimen.card_corner_radius
            )
        )
        itemView.setRippleColor(R.color.page_secondary, 0.2f)
        titleView.setTextColor(resolveColorWithOpacity(R.color.page_secondary, 0.9f))
        // This runs only when the layout has a logo view; loadAppImage is resolved inside the
        // ResourceLoader scope.
        logoView?.let {
            with(ResourceLoader) { it.loadAppImage(ResourceLoader.AppImage.APP_LOGO) }
        }
    }
}
