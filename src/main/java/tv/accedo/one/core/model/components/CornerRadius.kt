/*
 * The sizes of corner rounding a component can take, from none to large.
 */
package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

@Serializable
enum class CornerRadius {
    NONE,
    SMALL,
    MEDIUM,
    LARGE,
}
