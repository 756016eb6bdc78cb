package tv.accedo.one.core.model.components

/**
 * Slides on by itself every interval milliseconds.
 */
data class AutoSlide(val interval: Long)
