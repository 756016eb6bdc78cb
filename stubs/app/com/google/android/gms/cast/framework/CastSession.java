// Stand-in for the Cast framework's CastSession (play-services-cast-framework, not served): an in-memory session with a receiver; messages are accepted and media goes to its RemoteMediaClient.
package com.google.android.gms.cast.framework;

import android.content.Context;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.List;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private final List<String[]> sentMessages = new ArrayList<>();

    CastSession(Context context, String sessionId, CastDevice castDevice) {
        super(context, "cast", sessionId);
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    RemoteMediaClient getRemoteMediaClientUnchecked() {
        return remoteMediaClient;
    }

    /** The receiver accepts every message; they are kept in the order sent. */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[] {namespace, message});
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    List<String[]> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }
}
