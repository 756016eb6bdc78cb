package viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.accedo.one.core.databinding.BindingContext
import viewfactory.ViewFactory

/** Holds one item view of a slider; the view binds itself when it is a [ViewFactory.BindableView]. */
class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /** Binds the item view to [bindingContext]. */
    suspend fun bind(bindingContext: BindingContext) {
        (itemView as? ViewFactory.BindableView)?.setBindingContext(bindingContext)
    }

    /** Called once [bind] is done: the view applies its binding and is shown again. */
    fun onBound() {
        (itemView as? ViewFactory.BindableView)?.bind()
        itemView.visibility = View.VISIBLE
    }
}
