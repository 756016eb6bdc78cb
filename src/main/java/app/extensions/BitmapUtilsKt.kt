package app.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.util.dpToPxInt
import app.util.getThemeColor
import io.github.g0dkar.qrcode.QRCode
import tv.accedo.one.app.R

/**
 * Recolors the bitmap in place: black pixels become [background], all others [foreground].
 *
 * @param foreground The ARGB color for all non-black pixels.
 * @param background The ARGB color for black pixels.
 * @return The recolored bitmap.
 */
fun Bitmap.recolorBitmap(foreground: Int, background: Int): Bitmap {
    // The bitmap must be mutable, because setPixels throws IllegalStateException on an immutable
    // bitmap.
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)

    for (i in pixels.indices) {
        // Only an exact match counts. Transparent and near-black pixels do not equal Color.BLACK
        // and become foreground.
        if (pixels[i] == Color.BLACK) {
            pixels[i] = background
        } else {
            pixels[i] = foreground
        }
    }

    setPixels(pixels, 0, width, 0, 0, width, height)
    return this
}

/**
 * Renders [data] into a bitmap of [size] and recolors it with the app's colors.
 *
 * Returns null if [data] is null or blank, or if no bitmap could be rendered.
 */
fun Context.loadRecoloredImage(
    data: String?,
    size: Int = this.dpToPxInt(150)
): Bitmap? {
    // A blank string is rejected here, before any rendering is attempted.
    if (data.isNullOrBlank()) {
        return null
    }
    // Color resources for the foreground and background.
    val qrCode = QRCode(data)
    val cells = qrCode.encode()
    val cellSize = maxOf(1, size / (cells.size + 2))
    val png = qrCode.render(cellSize, cellSize, cells).getBytes()
    return BitmapFactory.decodeByteArray(png, 0, png.size, BitmapFactory.Options().apply { inMutable = true })?.recolorBitmap(
        this.getThemeColor(R.color.page_foreground),
        this.getThemeColor(R.color.page_background))
}
