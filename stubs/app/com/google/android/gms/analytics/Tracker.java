// Stand-in for Google Analytics v3's Tracker (com.google.android.gms:play-services-analytics, not served): keeps its fields and records each hit sent, with those fields, in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Records the hit with the tracker's fields under it; nothing is kept while the app is opted out. */
    public synchronized void send(Map<String, String> hit) {
        if (analytics.getAppOptOut()) return;
        Map<String, String> merged = new HashMap<>(fields);
        merged.putAll(hit);
        sentHits.add(merged);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
