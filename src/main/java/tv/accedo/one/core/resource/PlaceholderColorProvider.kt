/*
 * Builds a new ColorDrawable on each call, using the page secondary background color from the
 * current binding context.
 */
package tv.accedo.one.core.resource

import android.graphics.drawable.ColorDrawable
import app.util.getColorFromKeyPath
import tv.accedo.one.core.databinding.GlobalBindingContext

internal object PlaceholderColorProvider : () -> ColorDrawable {

    override fun invoke() = ColorDrawable(
        GlobalBindingContext.current.getColorFromKeyPath("theme.color.pageSecondaryBackground")
    )
}
