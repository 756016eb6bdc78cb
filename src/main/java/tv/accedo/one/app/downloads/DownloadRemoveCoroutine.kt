/*
 * Tracks a downloads-remove analytics event for the item, then deletes it by content id if a
 * download manager is available.
 */
package tv.accedo.one.app.downloads

import tv.accedo.one.core.plugins.interfaces.DownloadManager

suspend fun DownloadsFragment.removeDownload(download: DownloadManager.OneDownload) {
    analytics.track(
        "action.downloadsRemove", analyticsMapper.toAnalyticsParams(download.metadata.contentItem)
    )

    downloadManager.get()?.deleteDownload(download.metadata.contentItem.id)
}
