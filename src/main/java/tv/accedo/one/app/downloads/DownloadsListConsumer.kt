/*
 * Turns each new downloads list into adapter items. A null or blank search query groups them, and
 * any other query filters them. It then sets the page to empty or loaded.
 */
package tv.accedo.one.app.downloads

import tv.accedo.one.core.plugins.interfaces.DownloadManager

class DownloadsListConsumer(
    private val fragment: DownloadsFragment
) : (List<DownloadManager.OneDownload>) -> Unit {
    override fun invoke(downloads: List<DownloadManager.OneDownload>) {
        val currentQuery = fragment.searchState.query
        val adapter = fragment.adapter

        val items = if (currentQuery.isNullOrBlank()) {
            fragment.groupDownloads(downloads)
        } else {
            fragment.filterDownloads(downloads, currentQuery)
        }

        adapter.setItems(items)

        // This reads the adapter after setItems, so a query that filters out every download also
        // gives the empty state.
        fragment.pageState = if (fragment.adapter.itemCount == 0) {
            DownloadsFragment.PageState.DOWNLOADS_EMPTY
        } else {
            DownloadsFragment.PageState.DOWNLOADS_LOADED
        }
    }
}
