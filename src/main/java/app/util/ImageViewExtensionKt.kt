package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.DrawableCompat
import app.logging.Logger
import app.resources.DrawableLoader
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.S3Config

/**
 * Sets a tinted drawable to this ImageView.
 *
 * @param drawableRes The resource ID of the drawable
 * @param color The tint color to apply using [PorterDuff.Mode.SRC_IN]
 */
fun ImageView.setTintedDrawable(@DrawableRes drawableRes: Int, color: Int) = try {
    // mutate() keeps the color filter from affecting other drawables that share the same loaded
    // state.
    val loadedDrawable = DrawableLoader.load(context, drawableRes)?.mutate()?.apply {
        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
    setImageDrawable(loadedDrawable)
    loadedDrawable
} catch (e: Resources.NotFoundException) {
    Logger.warn("Drawable $drawableRes not found.")
}

/**
 * Sets a tinted drawable to this ImageView.
 *
 * @param drawableRes The resource ID of the drawable
 * @param colorStateList The tint list to apply for states.
 */
fun ImageView.setTintedImageResource(
    @DrawableRes drawableRes: Int,
    colorStateList: ColorStateList
): Unit {
    // The drawable is read back after setImageResource. When the resource yields none, no tint is
    // applied.
    setImageResource(drawableRes)
    this.drawable?.let {
        // Wrapping through DrawableCompat lets the tint list apply on older API levels too.
        val newDrawable = DrawableCompat.wrap(it)
        DrawableCompat.setTintList(newDrawable, colorStateList)
        setImageDrawable(newDrawable)
    }
}

fun ImageView.setTintedDrawableByName(
    drawableName: String,
    colorStateList: ColorStateList
) {
    val drawableRes = context.getDrawableResId(drawableName)
    this.setTintedImageResource(drawableRes, colorStateList)
}

fun ImageView.setCornerRadiusDp(context: Context, cornerRadiusDp: Float) =
    setCornerRadiusPx(context.dpToPx(cornerRadiusDp))

fun ImageView.setCornerRadiusPx(cornerRadiusPx: Int) {
    val shape = GradientDrawable().also {
        it.shape = GradientDrawable.RECTANGLE
        it.cornerRadius = cornerRadiusPx.toFloat()
    }
    this.background = shape
    // With clipToOutline, the outline comes from the rounded background, so the image content is
    // clipped to the rounded corners.
    this.clipToOutline = true
}

fun ImageView.setTveOnClickListener(s3Config: S3Config, bindingContext: BindingContext) {
    val mvpdActionUrl =
        s3Config.getMvpdActionUrl(bindingContext.tr("{{tve.mvpd.id}}"))
    // An empty URL sets no listener and leaves any existing listener in place.
    if (mvpdActionUrl.isNotEmpty()) {
        // MVPD url exists so open it on click
        setOnClickListener { this.openTveUrl(mvpdActionUrl, it) }
    }
}

fun ImageView.openTveUrl(mvpdActionUrl: String, it: View) {
    // Open the MVPD url
    try {
        // If no activity can handle the URL, the error is only logged and the click does nothing.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(mvpdActionUrl))
        )
    } catch (e: ActivityNotFoundException) {
        // No activity on this device can open the url
        Logger.error(e)
    }
}
