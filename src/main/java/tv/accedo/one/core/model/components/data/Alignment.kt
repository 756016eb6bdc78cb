package tv.accedo.one.core.model.components.data

/**
 * Modes for alignment of elements inside a larger block
 */
enum class Alignment {
    START,
    CENTER,
    /**
     * Default alignment of a PaginationIndicator area to its parent when none is given.
     */
    END
}
