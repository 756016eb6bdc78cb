// Stand-in for FileDownloader (com.liulishuo.filedownloader, bundled with the Brightcove offline SDK, not served): pauseAll stops the running offline downloads, which wait in the queue again.
package com.liulishuo.filedownloader;

import com.brightcove.player.network.DownloadManager;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

public final class FileDownloader {
    private static final FileDownloader INSTANCE = new FileDownloader();

    private FileDownloader() {}

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    public void pauseAll() {
        if (FileDownloadHelper.getAppContext() == null) return;
        DownloadManager.getInstance(FileDownloadHelper.getAppContext()).pauseAll();
    }
}
