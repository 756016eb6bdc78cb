package app.util

import android.graphics.Color
import androidx.core.graphics.ColorUtils

fun String.parseHexColor(): Int {
    if (isEmpty()) return 0
    val normalized = expandShortHex()
    return try {
        Color.parseColor(normalized)
    } catch (exception: IllegalArgumentException) {
        Color.TRANSPARENT
    }
}

fun Int.isLightColor(): Boolean {
    return ColorUtils.calculateLuminance(this) > 0.5
}

/**
 * Moves the alpha of a `#RRGGBBAA` color to the front, giving `#AARRGGBB`.
 */
fun String.expandShortHex(): String {
    // Only nine-character `#RRGGBBAA` input changes, so "#11223380" becomes "#80112233".
    if (!contains('#') || length != 9) return this

    val alpha = substring(7, 9)
    val rgb = substring(1, 7)

    return "#${alpha}${rgb}"
}

/**
 * Converts an ARGB color integer to a hex string `#AARRGGBB`.
 */
fun Int.toHexString(): String {
    // Masking to 32 bits prints negative ints unsigned, so -1 becomes "#FFFFFFFF".
    return "#%08X".format(0xFFFFFFFFL and this.toLong())
}
