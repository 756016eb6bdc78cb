/*
 * Orders downloads by episode number, ascending. Through compareValues, a null episode number
 * sorts before any non-null one.
 */
package tv.accedo.one.app.downloads

import java.util.Comparator

import tv.accedo.one.core.plugins.interfaces.DownloadManager

class EpisodeNumberComparator: Comparator<DownloadManager.OneDownload> {
    override fun compare(p0: DownloadManager.OneDownload, p1: DownloadManager.OneDownload): Int {
        return compareValues(p0.metadata.contentItem.episodeNumber, p1.metadata.contentItem.episodeNumber)
    }
}
