package tv.accedo.one.core.model.components

/**
 * Spacing between the items of a grid or slider.
 */
enum class Gutter {
    NONE,
    SMALL,
    MEDIUM,
    LARGE,
}
