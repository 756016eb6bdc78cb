// Stand-in for Google Analytics v3 (com.google.android.gms:play-services-analytics, not served): makes the trackers, which record the hits they are sent in memory; an app opt-out drops hits.
package com.google.android.gms.analytics;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();
    private volatile boolean appOptOut;
    private volatile int localDispatchPeriod = 1800;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** One tracker per tracking id. */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    /** Hits are kept as they are sent, so there is nothing waiting to dispatch. */
    public void dispatchLocalHits() {}
}
