// Stand-in for the Brightcove offline SDK's AbstractOfflineCatalog (com.brightcove.player, not served): downloads the file that a video's source URL names (and the media of a DASH manifest) into app storage, reports the download events and hands out the stored copy for offline playback.
package com.brightcove.player.edge;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.brightcove.player.drm.CustomerRightsTokenConfig;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.DownloadManager;
import com.brightcove.player.network.DownloadStatus;
import com.brightcove.player.offline.MediaDownloadable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class AbstractOfflineCatalog {
    /** Downloadables prepared for a video id; downloadVideo uses the one stored here. */
    private final ConcurrentHashMap<String, MediaDownloadable> mediaDownloadableCache = new ConcurrentHashMap<>();

    private final Context context;
    private final EventEmitter eventEmitter;
    private final MediaDownloadable.DownloadFileCreator downloadFileCreator;
    private final DownloadManager downloadManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<MediaDownloadable.DownloadEventListener> listeners = new CopyOnWriteArrayList<>();
    private final OkHttpClient licenseClient = new OkHttpClient();

    private volatile boolean mobileDownloadAllowed;
    private volatile boolean meteredDownloadAllowed;
    private volatile boolean roamingDownloadAllowed;

    protected AbstractOfflineCatalog(Context context, EventEmitter eventEmitter, MediaDownloadable.DownloadFileCreator downloadFileCreator) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.eventEmitter = eventEmitter;
        this.downloadFileCreator = downloadFileCreator != null
                ? downloadFileCreator
                : () -> new File(this.context.getFilesDir(), "downloads");
        this.downloadManager = DownloadManager.getInstance(this.context);
        this.downloadManager.addListener(new QueueListener());
    }

    public void addDownloadEventListener(MediaDownloadable.DownloadEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeDownloadEventListener(MediaDownloadable.DownloadEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isMobileDownloadAllowed() {
        return mobileDownloadAllowed;
    }

    public void setMobileDownloadAllowed(boolean allowed) {
        mobileDownloadAllowed = allowed;
        applyNetworkRules();
    }

    public boolean isMeteredDownloadAllowed() {
        return meteredDownloadAllowed;
    }

    public void setMeteredDownloadAllowed(boolean allowed) {
        meteredDownloadAllowed = allowed;
        applyNetworkRules();
    }

    public boolean isRoamingDownloadAllowed() {
        return roamingDownloadAllowed;
    }

    public void setRoamingDownloadAllowed(boolean allowed) {
        roamingDownloadAllowed = allowed;
        applyNetworkRules();
    }

    private void applyNetworkRules() {
        downloadManager.setAllowed(mobileDownloadAllowed, meteredDownloadAllowed, roamingDownloadAllowed);
    }

    /** Prepares a downloadable for the video; the bundle lists its one source. */
    public void getMediaFormatTracksAvailable(Video video, MediaDownloadable.MediaFormatListener listener) {
        // The bundle holds only the first source URL, and the listener is called at once on the
        // caller's thread. Brightcove's catalog loads the video's manifest first and lists the
        // renditions and tracks it offers for download.
        Bundle bundle = new Bundle();
        bundle.putString(Source.URL, video.getFirstSourceUrl());
        listener.onResult(new MediaDownloadable(video), bundle);
    }

    /** Queues the video's file; the callback gets the queued status, the listeners the rest. */
    public void downloadVideo(Video video, OfflineCallback<DownloadStatus> callback) {
        String id = video.getId();
        String url = video.getFirstSourceUrl();
        if (id == null || url == null) {
            callback.onFailure(new IllegalArgumentException("The video has no id or no source URL"));
            return;
        }
        MediaDownloadable downloadable = mediaDownloadableCache.get(id);
        Video target = downloadable != null ? downloadable.getVideo() : video;
        DownloadManager.Request request = new DownloadManager.Request(id, url, fileFor(id, url), target);
        request.setAllowed(mobileDownloadAllowed, meteredDownloadAllowed, roamingDownloadAllowed);
        onMain(() -> {
            for (MediaDownloadable.DownloadEventListener l : listeners) l.onDownloadRequested(target);
        });
        downloadManager.enqueue(request);
        callback.onSuccess(request.getStatus());
    }

    /** The status of the download for this video id; a file finished earlier counts as complete. */
    public DownloadStatus getVideoDownloadStatus(String videoId) {
        DownloadManager.Request request = downloadManager.getRequest(videoId);
        if (request != null) return request.getStatus();
        File done = findDownloadedFile(videoId);
        if (done != null) return new DownloadStatus(DownloadStatus.STATUS_COMPLETE, done.length(), done.length(), DownloadStatus.NO_REASON);
        return new DownloadStatus();
    }

    public void pauseVideoDownload(String videoId) {
        downloadManager.pause(videoId);
    }

    public void resumeVideoDownload(String videoId) {
        downloadManager.resume(videoId);
    }

    public boolean deleteVideo(Video video) {
        return deleteVideo(video.getId());
    }

    public boolean deleteVideo(String videoId) {
        if (videoId == null) return false;
        mediaDownloadableCache.remove(videoId);
        DownloadManager.Request request = downloadManager.remove(videoId);
        boolean deleted = request != null;
        File dir = videoDir(videoId);
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) deleted |= file.delete();
        if (dir.isDirectory()) dir.delete();
        if (request != null) {
            Video video = (Video) request.tag;
            boolean wasRunning = request.getStatus().getCode() != DownloadStatus.STATUS_COMPLETE;
            onMain(() -> {
                for (MediaDownloadable.DownloadEventListener l : listeners) {
                    if (wasRunning) l.onDownloadCanceled(video);
                    l.onDownloadDeleted(video);
                }
            });
        }
        return deleted;
    }

    /** The videos queued, running or paused. */
    public List<Video> findAllQueuedVideoDownload() {
        List<Video> videos = new ArrayList<>();
        for (DownloadManager.Request request : downloadManager.getRequests()) {
            int code = request.getStatus().getCode();
            if (code == DownloadStatus.STATUS_PENDING || code == DownloadStatus.STATUS_DOWNLOADING || code == DownloadStatus.STATUS_PAUSED) {
                videos.add((Video) request.tag);
            }
        }
        return videos;
    }

    /** The offline copy of a downloaded video, whose source is the local file; null if not downloaded. */
    public void findOfflineVideoById(String videoId, OfflineCallback<Video> callback) {
        File done = findDownloadedFile(videoId);
        if (done == null) {
            callback.onSuccess(null);
            return;
        }
        DownloadManager.Request request = downloadManager.getRequest(videoId);
        Video video = request != null ? (Video) request.tag : Video.createVideo(Uri.fromFile(done).toString(), com.brightcove.player.model.DeliveryType.UNKNOWN);
        if (request == null) video.getProperties().put("id", videoId);
        callback.onSuccess(video.toOfflineCopy(Uri.fromFile(done).toString()));
    }

    /**
     * Asks the licence server named by the video's Widevine source for a licence, with the video's
     * licence headers. The listener gets "odrmLicenseAcquired" when the server accepts, else
     * "odrmLicenseError".
     */
    public void requestPurchaseLicense(Video video, EventListener listener, CustomerRightsTokenConfig config) {
        String licenseUrl = licenseUrlOf(video);
        new Thread(() -> {
            Map<String, Object> properties = new HashMap<>();
            properties.put("video", video);
            String type = "odrmLicenseError";
            if (licenseUrl == null) {
                properties.put("error", new IOException("The video names no licence server"));
            } else {
                // The request body is empty, so the server gets no Widevine key request and no
                // licence keys are kept on the device. Acquired here only means the server
                // answered with a 2xx status. Brightcove's catalog fetches an offline Widevine
                // licence and stores it so that the downloaded video can be played without a
                // network.
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                        .url(licenseUrl)
                        .post(RequestBody.create(new byte[0], MediaType.parse("application/octet-stream")));
                Object headers = video.getProperties().get("widevineHeaders");
                if (headers instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) headers).entrySet()) {
                        builder.header(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
                try (Response response = licenseClient.newCall(builder.build()).execute()) {
                    if (response.isSuccessful()) {
                        type = "odrmLicenseAcquired";
                    } else {
                        properties.put("error", new IOException("Licence server answered HTTP " + response.code()));
                    }
                } catch (IOException | IllegalArgumentException e) {
                    properties.put("error", e);
                }
            }
            Event event = new Event(type, properties);
            onMain(() -> listener.processEvent(event));
        }, "offline-license").start();
    }

    private static String licenseUrlOf(Video video) {
        for (SourceCollection collection : video.getSourceCollections()) {
            for (Source source : collection.getSources()) {
                Object keySystems = source.getProperties().get("key_systems");
                if (!(keySystems instanceof Map)) continue;
                Object widevine = ((Map<?, ?>) keySystems).get("com.widevine.alpha");
                if (!(widevine instanceof Map)) continue;
                Object url = ((Map<?, ?>) widevine).get("license_url");
                if (url != null) return url.toString();
            }
        }
        return null;
    }

    private File videoDir(String videoId) {
        return new File(downloadFileCreator.getDownloadsDirectory(), Uri.encode(videoId));
    }

    private File fileFor(String videoId, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) name = "media";
        return new File(videoDir(videoId), name);
    }

    /** The finished file of the download: its DASH manifest when it has one (the media it names lie beside it). */
    private File findDownloadedFile(String videoId) {
        File[] files = videoDir(videoId).listFiles((dir, name) -> !name.endsWith(".part"));
        if (files == null || files.length == 0) return null;
        for (File file : files) if (file.getName().endsWith(".mpd")) return file;
        return files[0];
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void emit(String type, Video video) {
        if (eventEmitter == null) return;
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        eventEmitter.emit(type, properties);
    }

    private final class QueueListener implements DownloadManager.Listener {
        @Override
        public void onStarted(DownloadManager.Request request, long estimatedSize) {
            Video video = (Video) request.tag;
            Map<String, Serializable> mediaProperties = new HashMap<>();
            mediaProperties.put(Source.URL, request.url);
            emit("downloadStarted", video);
            onMain(() -> {
                for (MediaDownloadable.DownloadEventListener l : listeners) l.onDownloadStarted(video, estimatedSize, mediaProperties);
            });
        }

        @Override
        public void onProgress(DownloadManager.Request request) {
            Video video = (Video) request.tag;
            DownloadStatus status = request.getStatus();
            onMain(() -> {
                for (MediaDownloadable.DownloadEventListener l : listeners) l.onDownloadProgress(video, status);
            });
        }

        @Override
        public void onPaused(DownloadManager.Request request) {
            Video video = (Video) request.tag;
            DownloadStatus status = request.getStatus();
            onMain(() -> {
                for (MediaDownloadable.DownloadEventListener l : listeners) l.onDownloadPaused(video, status);
            });
        }

        @Override
        public void onCompleted(DownloadManager.Request request) {
            Video video = (Video) request.tag;
            DownloadStatus status = request.getStatus();
            emit("downloadCompleted", video);
            onMain(() -> {
                for (MediaDownloadable.DownloadEventListener l : listeners) l.onDownloadCompleted(video, status);
            });
        }

        @Override
        public void onFailed(DownloadManager.Request request) {
            Video video = (Video) request.tag;
            DownloadStatus status = request.getStatus();
            emit("downloadFailed", video);
            onMain(() -> {
                for (MediaDownloadable.DownloadEventListener l : listeners) l.onDownloadFailed(video, status);
            });
        }
    }
}
