package tv.accedo.one.core.model.components

/**
 * The direction the gradient heads: UP puts the start colour at the bottom.
 */
enum class GradientDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT,
}
