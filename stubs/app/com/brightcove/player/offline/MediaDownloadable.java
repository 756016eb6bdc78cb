// Stand-in for the Brightcove offline SDK's MediaDownloadable (com.brightcove.player, not served): a video prepared for download, with its configuration and the download callbacks.
package com.brightcove.player.offline;

import android.os.Bundle;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.DownloadStatus;
import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * Holds a video and a configuration bundle, swapping a null bundle for an empty one; the nested
 * interfaces only declare the download callbacks.
 */
public class MediaDownloadable {
    public interface DownloadEventListener {
        void onDownloadRequested(Video video);

        void onDownloadStarted(Video video, long estimatedSize, Map<String, Serializable> mediaProperties);

        void onDownloadProgress(Video video, DownloadStatus status);

        void onDownloadPaused(Video video, DownloadStatus status);

        void onDownloadCompleted(Video video, DownloadStatus status);

        void onDownloadCanceled(Video video);

        void onDownloadDeleted(Video video);

        void onDownloadFailed(Video video, DownloadStatus status);
    }

    public interface MediaFormatListener {
        void onResult(MediaDownloadable mediaDownloadable, Bundle mediaFormatBundle);
    }

    /** Gives the folder that downloaded files go into. */
    public interface DownloadFileCreator {
        File getDownloadsDirectory();
    }

    private final Video video;
    private Bundle configurationBundle = new Bundle();

    public MediaDownloadable(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    public void setConfigurationBundle(Bundle bundle) {
        configurationBundle = bundle == null ? new Bundle() : bundle;
    }

    public Bundle getConfigurationBundle() {
        return configurationBundle;
    }
}
