package tv.accedo.one.dynamicui.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.annotation.ColorInt
import app.util.getDrawableSafe
import tv.accedo.one.core.model.components.RelativePosition

/** Helpers the dynamic UI's views share to turn component properties into view properties. */
object ViewFactoryUtils {
    /** The drawable resource named [name], or null when there is none. */
    fun getIconDrawable(context: Context, name: String): Drawable? = context.getDrawableSafe(name)

    /** The drawable resource named [name] tinted with [tint], or null when there is none. */
    fun createIconDrawable(context: Context, name: String, @ColorInt tint: Int): Drawable? =
        getIconDrawable(context, name)?.mutate()?.apply { setTint(tint) }

    /** The horizontal gravity of [alignment]. */
    fun alignmentToGravity(alignment: RelativePosition): Int = when (alignment) {
        RelativePosition.START -> Gravity.START
        RelativePosition.CENTER -> Gravity.CENTER_HORIZONTAL
        RelativePosition.END -> Gravity.END
    }
}
