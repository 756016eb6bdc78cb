// Test hook of the Cast framework stand-in (play-services-cast-framework, not served): a test's own call connects or ends an in-memory receiver session; nothing in the app calls it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import com.google.android.gms.cast.CastDevice;
import java.util.List;
import java.util.UUID;

public final class CastTestHook {
    private CastTestHook() {}

    /** Starts a session with a receiver of this name; listeners hear onSessionStarting and onSessionStarted. */
    public static CastSession connect(Context context, String deviceName) {
        CastContext castContext = CastContext.getSharedInstance(context);
        CastSession session = new CastSession(
                castContext.getApplicationContext(),
                UUID.randomUUID().toString(),
                new CastDevice(UUID.randomUUID().toString(), deviceName));
        castContext.getSessionManager().startSession(session);
        return session;
    }

    /** Ends the current session, as the user would from the cast dialog. */
    public static void disconnect(Context context) {
        CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
    }

    /** The messages sent to the receiver of this session, each as {namespace, message}. */
    public static List<String[]> sentMessages(CastSession session) {
        return session.getSentMessages();
    }
}
