/*
 * Three placement values; PaginationIndicator uses one as its gravity, defaulting to CENTER.
 */
package tv.accedo.one.core.model.components.data

enum class Gravity {
    START,
    CENTER,
    END
}
