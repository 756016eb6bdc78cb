/*
 * Adds image transformation instructions to a URI being built, packing the resize and gradient
 * settings into one query parameter named t.
 */
package app.util

import android.net.Uri
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.ImageGradient

fun Uri.Builder.appendImageParameters(targetWidth: Int = 0, targetHeight: Int = 0, gradients: List<ImageGradient> = emptyList()): Uri.Builder {
    val params = mutableListOf<String>()

    // append width and height resize parameters
    if (targetWidth > 0 && targetHeight > 0) {
        params.add("resize:w${targetWidth},h${targetHeight}")
    }

    // append gradient parameter
    if (gradients.isNotEmpty()) {
        val gradientParams = gradients.map { gradient ->
            val direction = gradient.direction.name.lowercase()
            val color = GlobalBindingContext.evaluate(gradient.color).replace("#", "")

            "gradient:$direction,$color,${gradient.size.toInt()}"
        }

        params.addAll(gradientParams)
    }

    // Unify all parameters as `t` concatenated with `|`
    if (params.isNotEmpty()) {
        // Parts are joined by a pipe, so 300x200 with one gradient of color #112233 and size 40.7
        // gives resize:w300,h200|gradient:<direction>,112233,40. With no parts, nothing is
        // appended.
        appendQueryParameter("t", params.joinToString("|"))
    }

    return this
}
