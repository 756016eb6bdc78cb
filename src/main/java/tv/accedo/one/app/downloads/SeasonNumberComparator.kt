/*
 * Orders downloads by show season number, ascending. Through compareValues, a null season number
 * sorts before any season number that is set.
 */
package tv.accedo.one.app.downloads

import java.util.Comparator

import tv.accedo.one.core.plugins.interfaces.DownloadManager

class SeasonNumberComparator : Comparator<DownloadManager.OneDownload> {
    override fun compare(o1: DownloadManager.OneDownload, o2: DownloadManager.OneDownload): Int {
        return compareValues(o1.metadata.contentItem.tvShowSeasonSeasonNumber, o2.metadata.contentItem.tvShowSeasonSeasonNumber)
    }
}
