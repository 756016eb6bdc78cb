/*
 * Maps a download's state to the icon on a download button and decides what a click on that button
 * does. getStateIcon and onActionClick switch over the same cases: no download; initializing or
 * queued; downloading; paused; downloaded; and expired or failed. The in-progress states reuse one
 * progress ring with a different center icon. Clicks start, pause or resume downloads through the
 * download manager, or pass navigation, play, login or error events to a listener. isDownloadsPage
 * changes two things: retry is blocked while offline, and downloaded items play instead of opening
 * the downloads page.
 */
package dynamicui.components

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import app.api.ApiResult
import tv.accedo.one.core.databinding.GlobalBindingContext
import drawables.CircularProgressDrawable
import viewfactory.ViewFactory
import tv.accedo.one.core.model.OneActionLogin
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import app.user2.UserDataStore
import app.util.getActivity
import app.util.getColorWithOpacity
import app.util.getDrawableSafe
import app.util.getThemeColor
import app.util.isNetworkConnected

class DownloadActionDelegate(
    private val context: Context,
    private val downloadManager: DownloadManager?,
    private val userDataStore: UserDataStore,
    actionListener: ViewFactory.ActionListener?,
    private val isDownloadsPage: Boolean,
    @ColorRes private val iconColorRes: Int,
) {
    private val activity = context.getActivity()
    /**
     * The listener is chosen in this order: the context itself, then its activity, then the
     * constructor argument. It may end up null, and then every listener call in onActionClick is
     * skipped.
     */
    private val actionListener: ViewFactory.ActionListener? =
        when {
            context is ViewFactory.ActionListener -> context
            activity is ViewFactory.ActionListener -> activity
            else -> actionListener
        }

    /**
     * Icons are looked up by name on first use and may be null.
     */
    private val downloadIcon by lazy { context.getDrawableSafe("download") }
    private val pauseIcon by lazy { context.getDrawableSafe("pause") }
    private val playIcon by lazy { context.getDrawableSafe("play") }
    private val downloadedIcon by lazy { context.getDrawableSafe("downloaded") }
    private val refreshIcon by lazy { context.getDrawableSafe("refresh") }
    /**
     * One ring instance is shared by all in-progress states and all calls, so each use sets its
     * center icon and progress before returning it. Its colors are the icon color and the same
     * color at 20% opacity.
     */
    private val progressDrawable by lazy {
        CircularProgressDrawable(context)
            .setColors(
                context.getThemeColor(iconColorRes),
                context.getColorWithOpacity(iconColorRes, 0.2f),
            )
            .setRingDimensions(15f, 1.5f)
    }

    fun getStateIcon(oneDownload: DownloadManager.OneDownload?): Drawable? {
        return when (oneDownload?.state) {
            // A null state means no download exists yet, so the plain download icon is shown.
            null -> downloadIcon
            // Pending states show the download icon inside the ring, so no pause control is
            // offered before downloading starts.
            DownloadManager.DownloadState.INITIALIZING, DownloadManager.DownloadState.QUEUED -> {
                progressDrawable.setCenterDrawable(downloadIcon)
                progressDrawable.setProgress(oneDownload.progress / 100)
                progressDrawable
            }
            DownloadManager.DownloadState.DOWNLOADING -> {
                progressDrawable.setCenterDrawable(pauseIcon)
                progressDrawable.setProgress(oneDownload.progress / 100)
                progressDrawable
            }
            DownloadManager.DownloadState.PAUSED -> {
                progressDrawable.setCenterDrawable(playIcon)
                progressDrawable.setProgress(oneDownload.progress / 100)
                progressDrawable
            }
            DownloadManager.DownloadState.DOWNLOADED -> downloadedIcon
            DownloadManager.DownloadState.EXPIRED, DownloadManager.DownloadState.FAILED -> refreshIcon?.apply {
                // On the downloads page while offline, the retry icon is drawn at half alpha (128
                // of 255), matching the click that onActionClick ignores in that case.
                alpha = if (isDownloadsPage && !context.isNetworkConnected()) 128 else 255
            }
        }
    }

    fun onActionClick(item: ContentItem, oneDownload: DownloadManager.OneDownload?) {
        // Without a download manager, clicks do nothing.
        val downloadManager = downloadManager ?: return

        when (oneDownload?.state) {
            DownloadManager.DownloadState.EXPIRED,
            DownloadManager.DownloadState.FAILED,
            null,
            -> {
                // Offline retries on the downloads page are ignored, as the dimmed icon shows.
                if (isDownloadsPage && !context.isNetworkConnected()) {
                    return
                }

                downloadManager.download(item)
            }
            DownloadManager.DownloadState.INITIALIZING, DownloadManager.DownloadState.QUEUED -> {
                // On other pages a pending download opens the downloads page. On the downloads
                // page the click does nothing.
                if (!isDownloadsPage) {
                    actionListener?.handleAction(OneActionNavigateInternal.instance("DOWNLOADS"), GlobalBindingContext.current)
                }
            }
            DownloadManager.DownloadState.DOWNLOADING -> {
                downloadManager.pauseDownload(item.id)
            }
            DownloadManager.DownloadState.PAUSED -> {
                downloadManager.resumeDownload(item.id)
            }
            DownloadManager.DownloadState.DOWNLOADED -> {
                // On the downloads page, a downloaded item plays if the user is logged in. If not,
                // and the device is online, login is requested. If offline, an
                // authentication-required failure is reported instead. On other pages the click
                // opens the downloads page.
                if (isDownloadsPage) {
                    if (userDataStore.isLoggedIn()) {
                        actionListener?.handleAction(OneActionPlay.instance(item.id, item.type), GlobalBindingContext.current)
                    } else if (context.isNetworkConnected()) {
                        actionListener?.handleAction(OneActionLogin.instance(), GlobalBindingContext.current)
                    } else {
                        actionListener?.handleApiError(
                            ApiResult.Failure<Unit>(NetworkErrorCodes.AUTHENTICATION_REQUIRED),
                        )
                    }
                } else {
                    actionListener?.handleAction(OneActionNavigateInternal.instance("DOWNLOADS"), GlobalBindingContext.current)
                }
            }
        }
    }
}
