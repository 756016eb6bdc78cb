package tv.accedo.one.core.resource

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.CancellableContinuation
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import kotlin.coroutines.resume

/**
 * Only a ready bitmap resumes the continuation, and clearing the placeholder never does.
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
        // No op
    }
}
