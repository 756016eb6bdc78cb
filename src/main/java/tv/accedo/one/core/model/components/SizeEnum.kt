package tv.accedo.one.core.model.components

/**
 * Screen breakpoints, smallest first. Size-map keys in the page JSON must equal these names.
 */
enum class SizeEnum {
    XSMALL,
    SMALL,
    MEDIUM,
    LARGE,
    XLARGE,
}
