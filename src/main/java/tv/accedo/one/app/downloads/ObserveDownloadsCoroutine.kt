/*
 * Binds the downloads list to the fragment's view lifecycle, so updates stop once its view is
 * destroyed.
 */
package tv.accedo.one.app.downloads

import tv.accedo.one.core.plugins.interfaces.DownloadManager

suspend fun DownloadManager.observeDownloads(fragment: DownloadsFragment) {
    getDownloads().observe(
        fragment.getViewLifecycleOwner(),
        DownloadsObserverWrapper(DownloadsListConsumer(fragment))
    )
}
