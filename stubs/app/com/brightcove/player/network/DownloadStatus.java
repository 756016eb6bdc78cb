// Stand-in for the Brightcove offline SDK's DownloadStatus (com.brightcove.player, not served): a download's state code, progress, sizes and failure reason.
package com.brightcove.player.network;

public class DownloadStatus {
    public static final int STATUS_NOT_QUEUED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSED = -4;
    public static final int STATUS_COMPLETE = 8;
    public static final int STATUS_ERROR = 16;

    /** No reason: the status is not a failure. */
    public static final int NO_REASON = 0;

    private final int code;
    private final long bytesDownloaded;
    private final long maxSize;
    private final int reasonMessage;

    public DownloadStatus() {
        this(STATUS_NOT_QUEUED, 0, 0, NO_REASON);
    }

    public DownloadStatus(int code, long bytesDownloaded, long maxSize, int reasonMessage) {
        this.code = code;
        this.bytesDownloaded = bytesDownloaded;
        this.maxSize = maxSize;
        this.reasonMessage = reasonMessage;
    }

    public int getCode() {
        return code;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getMaxSize() {
        return maxSize;
    }

    /** Percent done, 0 to 100; 0 while the size is unknown. */
    public double getProgress() {
        if (code == STATUS_COMPLETE) return 100.0;
        return maxSize > 0 ? bytesDownloaded * 100.0 / maxSize : 0.0;
    }

    /** A string resource telling why the download failed, or NO_REASON. */
    public int getReasonMessage() {
        return reasonMessage;
    }

    @Override
    public String toString() {
        return "DownloadStatus(code=" + code + ", bytes=" + bytesDownloaded + "/" + maxSize + ")";
    }
}
