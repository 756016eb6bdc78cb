/*
 * Glide listener that updates view visibility when a load ends: a failure hides the placeholder
 * and runs onFailure, while success shows the image and runs onSuccess.
 */
package tv.accedo.one.core.resource

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class ImageLoadListener(
    private val placeholder: ImageView,
    private val onFailure: () -> Unit,
    private val image: ImageView,
    private val onSuccess: () -> Unit
) : RequestListener<Any> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Any>,
        isFirstResource: Boolean
    ): Boolean {
        placeholder.visibility = View.GONE
        onFailure()
        // Returning true marks the failure as handled, so Glide does not pass it on to the
        // target's own onLoadFailed.
        return true
    }

    override fun onResourceReady(
        resource: Any,
        model: Any,
        target: Target<Any>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        image.visibility = View.VISIBLE
        onSuccess()
        // Returning false lets Glide still set the resource on the target.
        return false
    }
}
