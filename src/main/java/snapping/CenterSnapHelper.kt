package snapping

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Snaps the item nearest the centre of a list to its centre. */
class CenterSnapHelper : LinearSnapHelper() {

    fun attach(recyclerView: RecyclerView) {
        attachToRecyclerView(recyclerView)
    }

    /** Attaches, then centres the item at the position [position] gives once the list is laid out. */
    fun attachAtPosition(recyclerView: RecyclerView, position: () -> Int) {
        attachToRecyclerView(recyclerView)
        recyclerView.post {
            val layoutManager = recyclerView.layoutManager ?: return@post
            val target = position()
            layoutManager.scrollToPosition(target)
            recyclerView.post {
                val view = layoutManager.findViewByPosition(target) ?: return@post
                calculateDistanceToFinalSnap(layoutManager, view)?.let { (dx, dy) ->
                    recyclerView.scrollBy(dx, dy)
                }
            }
        }
    }
}
