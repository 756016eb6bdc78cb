/*
 * Shows a downloads section header, using its title as the text in the secondary color, and
 * reports itself swipeable only when the public selected flag is true.
 */
package app.downloads.items

import android.view.ViewGroup
import app.recycler.SwipeActionCallback
import app.util.getLayoutInflater
import tv.accedo.one.app.R
import tv.accedo.one.app.downloads.DownloadsFragment
import tv.accedo.one.app.downloads.views.DownloadViewHolder
import app.ui.binding.FrameTextBinding
import ui.style.resolveColor

class DownloadHeaderViewHolder(
        parent: ViewGroup,
        private val binding: FrameTextBinding = FrameTextBinding.inflate(parent.context.getLayoutInflater(), parent, false)
) : DownloadViewHolder(binding.root), SwipeActionCallback.Swipeable {

    init {
        binding.infoMsg.setTextColor(resolveColor(R.color.secondary))
    }

    override fun bindHeader(oneDownloadHeader: DownloadsFragment.OneDownloadHeader) {
        binding.infoMsg.text = oneDownloadHeader.title
    }

    /**
     * Starts false and is read by isSwipeable, so the header is not swipeable unless another
     * caller sets this flag.
     */
    var selected = false
    override fun isSwipeable() = selected

}
