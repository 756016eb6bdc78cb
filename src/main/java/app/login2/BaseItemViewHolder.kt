/*
 * Base holder for login tab items. It inflates the given layout into the parent without attaching
 * it, then looks up a title view, which is typed non-null, and image, icon and logo views, which
 * are nullable so a layout may leave them out.
 */
package app.login2

import tv.accedo.one.app.R
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.inflateView

abstract class BaseItemViewHolder(parent: ViewGroup, layoutRes: Int) : RecyclerView.ViewHolder(
    parent.context.inflateView(layoutRes, parent, attachToRoot = false)
) {
    val titleView: TextView = itemView.findViewById(R.id.loginTabItem_title)
    val imageView: ImageView? = itemView.findViewById(R.id.loginTabItem_image)
    val iconView: ImageView? = itemView.findViewById(R.id.loginTabItem_icon)
    val logoView: ImageView? = itemView.findViewById(R.id.loginTabItem_logo)
}
