package tv.accedo.one.core.resource

import android.widget.ImageView

/**
 * Creates a new TagRequestTarget for the held ImageView on every call.
 */
internal class TargetFactory(
    private val view: ImageView
) : () -> TagRequestTarget {
    override fun invoke() = TagRequestTarget(view)
}
