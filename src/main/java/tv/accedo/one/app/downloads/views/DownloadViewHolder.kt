/*
 * Base view holder for the downloads list. It has three no-op bind methods, one each for
 * collections, headers and single downloads, and subclasses override only the kind they display.
 */
package tv.accedo.one.app.downloads.views

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import tv.accedo.one.app.downloads.DownloadsFragment
import tv.accedo.one.core.plugins.interfaces.DownloadManager

abstract class DownloadViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    val view: View = itemView

    open fun bindCollection(oneDownloadCollection: DownloadsFragment.OneDownloadCollection) {}
    open fun bindHeader(oneDownloadHeader: DownloadsFragment.OneDownloadHeader) {}
    open fun bindDownload(oneDownload: DownloadManager.OneDownload) {}
}
