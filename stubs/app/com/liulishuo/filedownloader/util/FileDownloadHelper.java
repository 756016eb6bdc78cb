// Stand-in for FileDownloader's FileDownloadHelper (com.liulishuo.filedownloader, bundled with the Brightcove offline SDK, not served): the app context once the offline download queue exists, else null.
package com.liulishuo.filedownloader.util;

import android.content.Context;
import com.brightcove.player.network.DownloadManager;

public final class FileDownloadHelper {
    private FileDownloadHelper() {}

    public static Context getAppContext() {
        return DownloadManager.peekContext();
    }
}
