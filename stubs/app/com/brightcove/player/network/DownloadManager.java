// Stand-in for the Brightcove offline SDK's download queue (com.brightcove.player, not served): downloads each queued URL over HTTP (OkHttp) into a file, with the media a DASH manifest names beside it, resumable, within the network rules of its request, and reports progress.
package com.brightcove.player.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManager {
    /** What the queue tells its owner; called on the download threads. */
    public interface Listener {
        void onStarted(Request request, long estimatedSize);

        void onProgress(Request request);

        void onPaused(Request request);

        void onCompleted(Request request);

        void onFailed(Request request);
    }

    /** One file to download. */
    public static final class Request {
        public final String id;
        public final String url;
        public final File file;
        public final Object tag;
        volatile int status = DownloadStatus.STATUS_PENDING;
        volatile long bytes;
        volatile long total;
        volatile int reason = DownloadStatus.NO_REASON;
        /** Bumped to stop the running attempt; each attempt runs while it matches its own value. */
        volatile int attempt;
        final Object lock = new Object();
        volatile boolean allowedOverMobile;
        volatile boolean allowedOverMetered;
        volatile boolean allowedOverRoaming;

        public Request(String id, String url, File file, Object tag) {
            this.id = id;
            this.url = url;
            this.file = file;
            this.tag = tag;
        }

        public void setAllowed(boolean overMobile, boolean overMetered, boolean overRoaming) {
            allowedOverMobile = overMobile;
            allowedOverMetered = overMetered;
            allowedOverRoaming = overRoaming;
        }

        public DownloadStatus getStatus() {
            return new DownloadStatus(status, bytes, total, reason);
        }
    }

    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final Pattern BASE_URL = Pattern.compile("<BaseURL>([^<]+)</BaseURL>");
    private static DownloadManager instance;

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "offline-download");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private DownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The app context of the queue once it exists, else null. */
    public static synchronized Context peekContext() {
        return instance == null ? null : instance.context;
    }

    public Context getContext() {
        return context;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /** Queues the request (replacing one with the same id) and starts what the network allows. */
    public void enqueue(Request request) {
        synchronized (requests) {
            Request old = requests.put(request.id, request);
            if (old != null) old.attempt++;
        }
        queueNextBatch();
    }

    public Request getRequest(String id) {
        synchronized (requests) {
            return requests.get(id);
        }
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests.values());
        }
    }

    /** Applies new network rules to every request. */
    public void setAllowed(boolean overMobile, boolean overMetered, boolean overRoaming) {
        for (Request request : getRequests()) request.setAllowed(overMobile, overMetered, overRoaming);
    }

    public boolean pause(String id) {
        Request request = getRequest(id);
        if (request == null || request.status == DownloadStatus.STATUS_COMPLETE) return false;
        request.status = DownloadStatus.STATUS_PAUSED;
        request.attempt++;
        for (Listener l : listeners) l.onPaused(request);
        return true;
    }

    public boolean resume(String id) {
        Request request = getRequest(id);
        if (request == null || request.status != DownloadStatus.STATUS_PAUSED) return false;
        request.status = DownloadStatus.STATUS_PENDING;
        queueNextBatch();
        return true;
    }

    /** Stops every running download; each goes back to waiting in the queue. */
    public void pauseAll() {
        for (Request request : getRequests()) {
            if (request.status == DownloadStatus.STATUS_DOWNLOADING) {
                request.attempt++;
                request.status = DownloadStatus.STATUS_PENDING;
            }
        }
    }

    /** Stops and forgets the request and deletes its files. */
    public Request remove(String id) {
        Request request;
        synchronized (requests) {
            request = requests.remove(id);
        }
        if (request != null) {
            request.attempt++;
            Request removed = request;
            executor.execute(() -> {
                synchronized (removed.lock) {
                    partFile(removed.file).delete();
                    removed.file.delete();
                }
            });
        }
        return request;
    }

    /** Starts each waiting download that the current network allows. */
    private void queueNextBatch() {
        for (Request request : getRequests()) {
            int attempt;
            synchronized (request) {
                if (request.status != DownloadStatus.STATUS_PENDING || !networkAllows(request)) continue;
                request.status = DownloadStatus.STATUS_DOWNLOADING;
                attempt = ++request.attempt;
            }
            executor.execute(() -> {
                synchronized (request.lock) {
                    if (request.attempt == attempt) run(request, attempt);
                }
            });
        }
    }

    private boolean networkAllows(Request request) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            boolean cellular;
            boolean metered;
            boolean roaming;
            if (caps != null) {
                cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                roaming = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) return false;
                cellular = info.getType() == ConnectivityManager.TYPE_MOBILE;
                metered = cm.isActiveNetworkMetered();
                roaming = info.isRoaming();
            }
            if (cellular && !request.allowedOverMobile) return false;
            if (metered && !request.allowedOverMetered) return false;
            return !roaming || request.allowedOverRoaming;
        } catch (SecurityException e) {
            return true;
        }
    }

    private static File partFile(File file) {
        return new File(file.getPath() + ".part");
    }

    private void run(Request request, int attempt) {
        File part = partFile(request.file);
        long existing = part.exists() ? part.length() : 0;
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url);
        if (existing > 0) builder.header("Range", "bytes=" + existing + "-");
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + request.url);
            }
            boolean append = response.code() == 206;
            long start = append ? existing : 0;
            long length = body.contentLength();
            request.total = length >= 0 ? start + length : 0;
            request.bytes = start;
            for (Listener l : listeners) l.onStarted(request, request.total);
            File dir = request.file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            if (!copy(body, part, append, request, attempt)) return;
            for (String name : mediaNamedBy(part, request.file.getName())) {
                if (!fetch(request, attempt, HttpUrl.get(request.url).resolve(name))) return;
            }
            if (request.attempt != attempt) return;
            if (request.file.exists()) request.file.delete();
            if (!part.renameTo(request.file)) throw new IOException("Cannot move " + part + " to " + request.file);
            request.total = request.bytes;
            request.status = DownloadStatus.STATUS_COMPLETE;
            for (Listener l : listeners) l.onCompleted(request);
        } catch (IllegalArgumentException e) {
            fail(request, android.R.string.httpErrorBadUrl);
        } catch (IOException e) {
            if (request.attempt != attempt) return;
            fail(request, android.R.string.VideoView_error_text_unknown);
        }
    }

    /** The media that a downloaded DASH manifest names (its BaseURLs); the download keeps them beside it. */
    private static List<String> mediaNamedBy(File manifest, String name) throws IOException {
        List<String> names = new ArrayList<>();
        if (!name.endsWith(".mpd")) return names;
        Matcher m = BASE_URL.matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        while (m.find()) names.add(m.group(1).trim());
        return names;
    }

    /** Copies [body] into [file], counting the request's bytes and reporting its progress; false once the request has started over. */
    private boolean copy(ResponseBody body, File file, boolean append, Request request, int attempt) throws IOException {
        long lastReport = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (request.attempt != attempt) return false;
                out.write(buffer, 0, n);
                request.bytes += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    for (Listener l : listeners) l.onProgress(request);
                }
            }
        }
        return true;
    }

    /** Downloads [url] beside the request's file, under its last path segment; false once the request has started over. */
    private boolean fetch(Request request, int attempt, HttpUrl url) throws IOException {
        if (url == null) throw new IOException("Bad media URL in " + request.url);
        List<String> segments = url.pathSegments();
        File target = new File(request.file.getParentFile(), segments.get(segments.size() - 1));
        File part = partFile(target);
        try (Response response = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code() + " for " + url);
            request.total += Math.max(0, body.contentLength());
            if (!copy(body, part, false, request, attempt)) return false;
        }
        if (!part.renameTo(target)) throw new IOException("Cannot move " + part + " to " + target);
        return true;
    }

    private void fail(Request request, int reason) {
        request.reason = reason;
        request.status = DownloadStatus.STATUS_ERROR;
        for (Listener l : listeners) l.onFailed(request);
    }
}
