// Stand-in for the Cast framework's CastContext (play-services-cast-framework, not served): the app-wide cast entry point; it reads the OptionsProvider named in the manifest and finds no receivers on its own (only CastTestHook connects one).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.concurrent.Executor;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static volatile CastContext instance;

    private final Context context;
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
    }

    public static CastContext getSharedInstance(Context context) {
        CastContext current = instance;
        if (current != null) return current;
        synchronized (CastContext.class) {
            if (instance == null) {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                instance = new CastContext(app, readOptions(app));
            }
            return instance;
        }
    }

    /**
     * The executor argument is ignored. The context is made on the calling thread and the task is
     * returned already complete, unlike the Cast SDK, which loads the context on the given
     * executor.
     */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        try {
            return Tasks.forResult(getSharedInstance(context));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** The shared instance if one was made, else null. */
    public static CastContext getSharedInstance() {
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public int getCastState() {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session == null) return CastState.NO_DEVICES_AVAILABLE;
        if (session.isConnected()) return CastState.CONNECTED;
        if (session.isConnecting()) return CastState.CONNECTING;
        return CastState.NOT_CONNECTED;
    }

    Context getApplicationContext() {
        return context;
    }

    private static CastOptions readOptions(Context context) {
        String className;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            className = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            className = null;
        }
        if (className == null) {
            throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
        }
        try {
            OptionsProvider provider = (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the OptionsProvider " + className, e);
        }
    }
}
