/*
 * Holder for the icon item layout that colors its ripple, title and icon from the page secondary
 * color at 0.2, 0.9 and 0.5 opacity.
 */
package app.login2

import android.content.res.ColorStateList
import android.view.ViewGroup
import tv.accedo.one.app.R
import ui.style.resolveColorWithOpacity
import ui.style.setRippleColor

class IconItemViewHolder(parent: ViewGroup) : BaseItemViewHolder(parent, R.layout.login_tab_item_icon) {
    init {
        itemView.setRippleColor(R.color.page_secondary, 0.2f)
        titleView.setTextColor(resolveColorWithOpacity(R.color.page_secondary, 0.9f))
        // The tint applies only when the layout has an icon view; otherwise the safe call skips
        // it.
        iconView?.imageTintList =
            ColorStateList.valueOf(resolveColorWithOpacity(R.color.page_secondary, 0.5f))
    }
}
