package app.login2

import android.content.res.ColorStateList
import android.view.ViewGroup
import ui.style.resolveColorWithOpacity
import ui.style.setRippleColor

class IconItemViewHolder(parent: ViewGroup) : BaseItemViewHolder(parent, 2131558435) {
    /**
     * Ripple, title and icon tint all use one color, at 0.2, 0.9 and 0.5 opacity.
     */
    init {
        itemView.setRippleColor(2131099963, 0.2f)
        titleView.setTextColor(resolveColorWithOpacity(2131099963, 0.9f))
        iconView?.imageTintList =
            ColorStateList.valueOf(resolveColorWithOpacity(2131099963, 0.5f))
    }
}
