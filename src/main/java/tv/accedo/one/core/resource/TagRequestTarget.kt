package tv.accedo.one.core.resource

import H1.d_2
import android.widget.ImageView
import com.bumptech.glide.request.Request

internal class TagRequestTarget(view: ImageView) : d_2(view) {

    override fun e(request: Request?) {
        // The keyed tag keeps the view's plain setTag free for other uses.
        a.setTag(R.id.glide_tag, request)
    }

    override fun l(): Request? = a.getTag(R.id.glide_tag) as? Request
}
