// Stand-in for the Cast framework's UIMediaController (play-services-cast-framework, not served): gives the controller UI the RemoteMediaClient of the current session.
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class UIMediaController {
    private final Activity activity;

    public UIMediaController(Activity activity) {
        this.activity = activity;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    public void dispose() {}
}
