package tv.accedo.one.core.model.components

/**
 * One gradient laid over an image; size is the share of the image it covers.
 */
data class ImageGradient(
    val direction: GradientDirection,
    val color: String,
    val size: Float,
)
