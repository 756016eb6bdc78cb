package tv.accedo.one.core.model

/**
 * Marks the actions that navigate: to a page, an internal view, an external link or a missing
 * page.
 */
interface OneActionNavigate
