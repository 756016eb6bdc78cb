/*
 * Shows a More-menu entry as two text lines: a plain title, and a body whose links are made
 * clickable. Both lines get the same color once, at construction, and bind fills them per item.
 * Either line is skipped if the layout lacks it.
 */
package app.more.ui

import tv.accedo.one.app.R
import android.view.ViewGroup
import app.extensions.replaceUrlSpans
import app.more.MoreItemViewHolder
import app.text.TextLinkifier
import app.ui.binding.TwoTextBinding
import app.util.getLayoutInflater
import app.util.getThemeColor
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.MoreItem
import ui.style.resolveColor

class LinkViewHolder(parent: ViewGroup, val binding: TwoTextBinding = getLayoutInflater(parent.context).run { TwoTextBinding.inflate(this, parent, false) }) : MoreItemViewHolder(parent, binding.root) {

    init {
        val linkColor = resolveColor(R.color.bg)
        binding.firstText?.setTextColor(linkColor)
        binding.secondText?.setTextColor(linkColor)
    }

    override fun bind(item: MoreItem, bindingContext: BindingContext) {
        binding.firstText?.run {
            text = bindingContext.getText(item.title)
        }

        binding.secondText?.run {
            // A null item text becomes an empty string. The linked text then goes through
            // replaceUrlSpans, and its links get the page_link theme color.
            TextLinkifier.forContext(itemView.context).setLinkedText(this, item.text ?: "")
            this.replaceUrlSpans(this)
            setLinkTextColor(context.getThemeColor(R.color.page_link))
        }
    }
}
