/*
 * A section heading row: bind sets its single label to the item's title, read through the binding
 * context, and adds no click handling.
 */
package app.more.ui

import android.view.ViewGroup
import app.more.MoreItemViewHolder
import app.ui.binding.SingleTextBinding
import app.util.getLayoutInflater
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.MoreItem

class TitleViewHolder(parent: ViewGroup, val binding: SingleTextBinding = getLayoutInflater(parent.context).run { SingleTextBinding.inflate(this, parent, false) }) : MoreItemViewHolder(parent, binding.root) {
    override fun bind(item: MoreItem, bindingContext: BindingContext) {
        binding.label.text = bindingContext.getText(item.title)
    }
}
