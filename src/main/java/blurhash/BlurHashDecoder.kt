/*
 * Turns a BlurHash string into a width by height ARGB bitmap. The size flag, the AC scale and numX
 * times numY colour components are read as base-83 numbers by decode83. The first component
 * becomes a linear RGB colour and the rest become signed values scaled by maxAc times punch. Each
 * pixel sums every component weighted by two cosines and is converted back to sRGB. A short
 * string, a length that does not fit the size flag, or an unknown character throws
 * IllegalArgumentException.
 */
package blurhash

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.withSign

/**
 * Decodes a BlurHash string (the open BlurHash format) into a small bitmap of width x height.
 */
object BlurHashDecoder {
    private const val CHARS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~"

    fun decode(blurHash: String, width: Int, height: Int, punch: Float = 1f): Bitmap {
        require(blurHash.length >= 6) { "BlurHash must be at least 6 characters" }
        val sizeFlag = decode83(blurHash, 0, 1)
        // A flag of 21 gives numX = 21 % 9 + 1 = 4 and numY = 21 / 9 + 1 = 3, so 12 components and
        // an expected length of 4 + 2 * 12 = 28.
        val numX = sizeFlag % 9 + 1
        val numY = sizeFlag / 9 + 1
        require(blurHash.length == 4 + 2 * numX * numY) { "BlurHash length does not match its size" }
        val maxAc = (decode83(blurHash, 1, 2) + 1) / 166f
        // Component i = cx + cy * numX. The DC value takes the four digits at 2 to 5, and AC
        // component i takes two digits from 4 + 2i, so i = 1 reads characters 6 and 7.
        val colors = Array(numX * numY) { i ->
            if (i == 0) {
                decodeDc(decode83(blurHash, 2, 6))
            } else {
                decodeAc(decode83(blurHash, 4 + i * 2, 6 + i * 2), maxAc * punch)
            }
        }
        // Every pixel costs numX * numY cosine pairs, so the decode time grows with the bitmap's
        // area.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var r = 0f
                var g = 0f
                var b = 0f
                for (j in 0 until numY) {
                    for (i in 0 until numX) {
                        val basis = (cos(PI * x * i / width) * cos(PI * y * j / height)).toFloat()
                        val color = colors[i + j * numX]
                        r += color[0] * basis
                        g += color[1] * basis
                        b += color[2] * basis
                    }
                }
                // Alpha is always 255; each channel is clamped to 0..1 before conversion, so a sum
                // outside that range cannot spill into the neighbouring byte.
                pixels[x + width * y] =
                    (0xFF shl 24) or (linearToSrgb(r) shl 16) or (linearToSrgb(g) shl 8) or linearToSrgb(b)
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun decode83(str: String, from: Int, to: Int): Int {
        var result = 0
        for (i in from until to) {
            val index = CHARS.indexOf(str[i])
            require(index >= 0) { "Invalid BlurHash character '${str[i]}'" }
            result = result * 83 + index
        }
        return result
    }

    private fun decodeDc(value: Int): FloatArray = floatArrayOf(
        srgbToLinear(value shr 16),
        srgbToLinear((value shr 8) and 255),
        srgbToLinear(value and 255),
    )

    /**
     * Each base-19 digit d maps to (d - 9) / 9, squared with its sign kept. Digit 18 gives 1, or
     * the full maxAc; digit 9 gives 0; digit 0 gives -maxAc.
     */
    private fun decodeAc(value: Int, maxAc: Float): FloatArray = floatArrayOf(
        signedPow2((value / (19 * 19) - 9) / 9f) * maxAc,
        signedPow2(((value / 19) % 19 - 9) / 9f) * maxAc,
        signedPow2((value % 19 - 9) / 9f) * maxAc,
    )

    private fun signedPow2(value: Float): Float = value.pow(2f).withSign(value)

    private fun srgbToLinear(value: Int): Float {
        val v = value / 255f
        return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
    }

    private fun linearToSrgb(value: Float): Int {
        val v = value.coerceIn(0f, 1f)
        return if (v <= 0.0031308f) {
            (v * 12.92f * 255f + 0.5f).toInt()
        } else {
            ((1.055f * v.pow(1 / 2.4f) - 0.055f) * 255 + 0.5f).toInt()
        }
    }
}
