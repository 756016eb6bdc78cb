// Stand-in for the Cast framework's Session (play-services-cast-framework, not served): a session with a receiver and its connection state, held in memory.
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class Session {
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int DISCONNECTED = 3;

    private final Context context;
    private final String category;
    private final String sessionId;
    private volatile int state = CONNECTING;

    protected Session(Context context, String category, String sessionId) {
        this.context = context;
        this.category = category;
        this.sessionId = sessionId;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public final String getCategory() {
        return category;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    /**
     * Always false in this stub, which never resumes or suspends a session; in the Cast framework
     * it is true while a session is resuming.
     */
    public boolean isResuming() {
        return false;
    }

    public boolean isSuspended() {
        return false;
    }

    void setState(int state) {
        this.state = state;
    }
}
