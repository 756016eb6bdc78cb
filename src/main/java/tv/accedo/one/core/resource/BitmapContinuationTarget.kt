package tv.accedo.one.core.resource

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.CancellableContinuation
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import kotlin.coroutines.resume

/**
 * A ready bitmap resumes the continuation with it; a cleared load resumes it with null. A failed
 * load is resumed with null by the request listener of ResourceLoader.loadResource.
 */
internal class BitmapContinuationTarget(
    private val continuation: CancellableContinuation<Bitmap?>
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        continuation.resume(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        if (continuation.isActive) continuation.resume(null)
    }
}
