/*
 * Extends LinearSnapHelper by caching the attached RecyclerView and its LinearLayoutManager, so
 * later calls can report the adapter position of the snapped item, register a scroll listener that
 * reports snap changes, and jump to a position before settling smoothly. attachToRecyclerView must
 * run first; until then these methods do nothing or return NO_POSITION.
 */
package tv.accedo.one.dynamicui.utils

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import dynamicui.components.ItemPositionListener

/**
 * Provides in addition to the default SnapHelper features an interface ItemPositionListener to better handle the snapping
 */
class SnapPositionHelper : LinearSnapHelper() {

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Stays null when the manager is not a LinearLayoutManager; snapToPosition and
        // smoothScrollToView then return without scrolling.
        this.layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
    }

    fun addOnSnapPositionChangeListener(onSnapPositionChangeListener: ItemPositionListener) {
        // If called before attachToRecyclerView, the RecyclerView is still null and the listener
        // is dropped.
        recyclerView?.addOnScrollListener(SnapOnScrollListener(this, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, onSnapPositionChangeListener))
    }

    fun getSnapPosition(): Int {
        // Reads the current manager from the RecyclerView instead of the cached field, so any
        // manager type works. Returns NO_POSITION when unattached, when there is no manager, or
        // when no snap view is found.
        return recyclerView?.let { recyclerView ->
            recyclerView.layoutManager?.let { layoutManager ->
                findSnapView(layoutManager)?.let { snapView ->
                    layoutManager.getPosition(snapView)
                } ?: RecyclerView.NO_POSITION
            } ?: RecyclerView.NO_POSITION
        } ?: RecyclerView.NO_POSITION
    }

    fun snapToPosition(position: Int) {
        val recyclerView = recyclerView ?: return
        val layoutManager = layoutManager ?: return
        recyclerView.scrollToPosition(position)
        // Once the jump is laid out, settle on the nearest item
        recyclerView.post {
            // When no view is found here, no settle scroll happens.
            val view = layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition())
            if (view != null)
                smoothScrollToView(view)
        }
    }

    fun smoothScrollToView(view: View) {
        val recyclerView = recyclerView ?: return
        val layoutManager = layoutManager ?: return

        // A null distance becomes zeros, so smoothScrollBy(0, 0) leaves the list where it is.
        val snapDistance = calculateDistanceToFinalSnap(layoutManager, view) ?: intArrayOf(0, 0)
        recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1])
    }

}
