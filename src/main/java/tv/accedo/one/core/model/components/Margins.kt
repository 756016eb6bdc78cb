package tv.accedo.one.core.model.components

/**
 * Each side holds one value per breakpoint; an empty map means no value.
 */
data class Margins(
    val top: HashMap<SizeEnum, Int> = HashMap(),
    val left: HashMap<SizeEnum, Int> = HashMap(),
    val right: HashMap<SizeEnum, Int> = HashMap(),
    val bottom: HashMap<SizeEnum, Int> = HashMap(),
)
