package tv.accedo.one.core.resource

import H1.b_2
import I1.d_2
import X7.n_2
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import kotlin.coroutines.resume

/**
 * Only a ready bitmap resumes the continuation, and clearing the placeholder never does.
 */
internal class BitmapContinuationTarget(
    private val continuation: n_2<Bitmap?>
) : b_2<Bitmap>() {

    override fun c(
        resource: Bitmap,
        transition: d_2<in Bitmap>?
    ) {
        continuation.resume(resource)
    }

    override fun m(placeholder: Drawable?) {
        // No op
    }
}
