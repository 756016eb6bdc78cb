// Stand-in for the Cast framework's RemoteMediaClient (play-services-cast-framework, not served): the media player of an in-memory receiver; it keeps the loaded MediaLoadRequestData, plays it on a clock and reports progress and status.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
        JSONObject getCustomData();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public abstract static class Callback {
        public void onStatusUpdated() {}

        public void onMetadataUpdated() {}

        public void onQueueStatusUpdated() {}

        public void onPreloadStatusUpdated() {}

        public void onSendingRemoteMediaRequest() {}

        public void onAdBreakStatusUpdated() {}

        public void onMediaError(MediaError mediaError) {}
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Runnable> progressListeners = new HashMap<>();

    private volatile MediaLoadRequestData loadRequestData;
    private long positionMs;
    private long playingSinceMs = -1;

    public RemoteMediaClient() {}

    public void registerCallback(Callback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Keeps the request as what the receiver is playing, from its current time. */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData loadRequestData) {
        synchronized (this) {
            this.loadRequestData = loadRequestData;
            positionMs = Math.max(0, loadRequestData.getCurrentTime());
            playingSinceMs = Boolean.FALSE.equals(loadRequestData.getAutoplay()) ? -1 : SystemClock.elapsedRealtime();
        }
        notifyStatus(true);
        return result(loadRequestData.getCustomData());
    }

    /** The request last loaded, or null when nothing is loaded. */
    public MediaLoadRequestData getMediaLoadRequestData() {
        return loadRequestData;
    }

    public MediaInfo getMediaInfo() {
        MediaLoadRequestData data = loadRequestData;
        return data == null ? null : data.getMediaInfo();
    }

    public boolean hasMediaSession() {
        return loadRequestData != null;
    }

    public synchronized boolean isPlaying() {
        return loadRequestData != null && playingSinceMs >= 0;
    }

    public synchronized boolean isPaused() {
        return loadRequestData != null && playingSinceMs < 0;
    }

    public synchronized long getApproximateStreamPosition() {
        if (playingSinceMs < 0) return positionMs;
        return positionMs + (SystemClock.elapsedRealtime() - playingSinceMs);
    }

    /** The receiver is not told a duration: 0. */
    public long getStreamDuration() {
        return 0;
    }

    public PendingResult<MediaChannelResult> play() {
        synchronized (this) {
            if (loadRequestData != null && playingSinceMs < 0) playingSinceMs = SystemClock.elapsedRealtime();
        }
        notifyStatus(false);
        return result(null);
    }

    public PendingResult<MediaChannelResult> pause() {
        synchronized (this) {
            if (playingSinceMs >= 0) {
                positionMs = getApproximateStreamPosition();
                playingSinceMs = -1;
            }
        }
        notifyStatus(false);
        return result(null);
    }

    public PendingResult<MediaChannelResult> togglePlayback() {
        return isPlaying() ? pause() : play();
    }

    public PendingResult<MediaChannelResult> seek(long positionMs) {
        synchronized (this) {
            this.positionMs = Math.max(0, positionMs);
            if (playingSinceMs >= 0) playingSinceMs = SystemClock.elapsedRealtime();
        }
        notifyStatus(false);
        return result(null);
    }

    public PendingResult<MediaChannelResult> stop() {
        synchronized (this) {
            loadRequestData = null;
            positionMs = 0;
            playingSinceMs = -1;
        }
        notifyStatus(true);
        return result(null);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        if (listener == null) return false;
        synchronized (progressListeners) {
            if (progressListeners.containsKey(listener)) return false;
            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    if (hasMediaSession()) {
                        listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                    }
                    handler.postDelayed(this, periodMs);
                }
            };
            progressListeners.put(listener, tick);
            handler.post(tick);
        }
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        synchronized (progressListeners) {
            Runnable tick = progressListeners.remove(listener);
            if (tick != null) handler.removeCallbacks(tick);
        }
    }

    private void notifyStatus(boolean metadataChanged) {
        handler.post(() -> {
            for (Callback callback : callbacks) {
                if (metadataChanged) callback.onMetadataUpdated();
                callback.onStatusUpdated();
            }
        });
    }

    /**
     * Every call gets an already completed result with success status and the given custom data;
     * in the Cast framework the result completes only when the receiver answers, and it can carry
     * a failure status.
     */
    private static PendingResult<MediaChannelResult> result(JSONObject customData) {
        return PendingResults.immediatePendingResult((MediaChannelResult) new MediaChannelResult() {
            @Override
            public JSONObject getCustomData() {
                return customData;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
