package tv.accedo.one.dynamicui.utils

import androidx.recyclerview.widget.RecyclerView
import dynamicui.components.ItemPositionListener

/**
 * Tells [listener] the snap position of [snapHelper] whenever scrolling changes it.
 */
class SnapOnScrollListener(
    private val snapHelper: SnapPositionHelper,
    private val behavior: Behavior,
    private val listener: ItemPositionListener,
) : RecyclerView.OnScrollListener() {

    /** When the listener is told. */
    enum class Behavior {
        /** On every scroll step that moves the snap position. */
        NOTIFY_ON_SCROLL,
    }

    private var snapPosition = RecyclerView.NO_POSITION

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL) {
            val position = snapHelper.getSnapPosition()
            if (position != snapPosition) {
                snapPosition = position
                listener.onPositionChanged(position)
            }
        }
    }
}
