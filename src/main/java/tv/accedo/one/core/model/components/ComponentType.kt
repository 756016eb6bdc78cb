/*
 * Lists thirteen component kinds as a plain enum, with UNKNOWN first so its ordinal is zero.
 */
package tv.accedo.one.core.model.components

enum class ComponentType {
    UNKNOWN,
    GROUP,
    STACK,
    TEXT,
    BUTTON,
    DOWNLOAD_BUTTON,
    ICON,
    IMAGE,
    MULTI_VIEW,
    GRID,
    SLIDER,
    PROGRESS_BAR,
    CONTAINER_COLLECTION,
}
