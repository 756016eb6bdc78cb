/*
 * Two sizing modes: fit the content or fill the parent.
 */
package tv.accedo.one.core.model.components

enum class RelativeSize {
    FIT_CONTENT, FILL_PARENT
}
