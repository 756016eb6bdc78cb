/*
 * ImageView target that keeps its Glide request in the view tag under R.id.glide_tag rather than
 * in the default tag.
 */
package tv.accedo.one.core.resource

import com.bumptech.glide.request.target.DrawableImageViewTarget
import android.widget.ImageView
import tv.accedo.one.app.R
import com.bumptech.glide.request.Request

internal class TagRequestTarget(view: ImageView) : DrawableImageViewTarget(view) {

    override fun setRequest(request: Request?) {
        view.setTag(R.id.glide_tag, request)
    }

    /**
     * Yields null when the tag is unset or holds something that is not a Request.
     */
    override fun getRequest(): Request? = view.getTag(R.id.glide_tag) as? Request
}
