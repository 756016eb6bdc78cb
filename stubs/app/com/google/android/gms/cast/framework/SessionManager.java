// Stand-in for the Cast framework's SessionManager (play-services-cast-framework, not served): holds the current in-memory session and tells its listeners of its changes.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CopyOnWriteArrayList<SessionManagerListener<CastSession>> listeners =
            new CopyOnWriteArrayList<>();
    private volatile CastSession currentSession;

    SessionManager() {}

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // A listener registered for a session class that CastSession can't be assigned to is
        // dropped here, while the framework keeps listeners for any Session class.
        if (sessionClass.isAssignableFrom(CastSession.class)) {
            listeners.addIfAbsent((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        runOnMain(() -> {
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
            // Here stopCasting only stops the media client; in the framework it also stops the
            // receiver application.
            if (stopCasting) session.getRemoteMediaClientUnchecked().stop();
            session.setState(Session.DISCONNECTED);
            currentSession = null;
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
        });
    }

    void startSession(CastSession session) {
        runOnMain(() -> {
            currentSession = session;
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
            session.setState(Session.CONNECTED);
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, session.getSessionId());
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
