package dynamicui.components

/**
 * A callback to listen when an item's position within a container
 * has changed.
 */
fun interface ItemPositionListener {
    /**
     * This method is invoked whenever an item's [position] within a container is changed.
     * @param position The new position of the item.
     */
    fun onPositionChanged(position: Int)
}
