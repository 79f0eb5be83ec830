/*
 * Stand-in for com.linkedin.platform.LISessionManager (LinkedIn mobile SDK, a sign-in service,
 * not served). Written for this project from its callers: sign-in completes locally, without
 * network or the LinkedIn app. init creates a valid session and reports success on the main
 * thread. The session is kept in memory (it does not survive a process restart).
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.util.UUID;

public class LISessionManager {

    private static final LISessionManager INSTANCE = new LISessionManager();

    private LISession session = new LISession(null);

    private LISessionManager() {
    }

    public static LISessionManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Signs in (every asked permission is granted) and calls authListener.onAuthSuccess() on the main thread.
     * showGoToAppStoreDialog has no effect here (no LinkedIn app is needed).
     */
    public void init(Activity activity, Scope scope, final AuthListener authListener, boolean showGoToAppStoreDialog) {
        synchronized (this) {
            // The activity and scope are unused in this stub, whereas the SDK hands them to the
            // LinkedIn app's sign-in and reports the outcome only after onActivityResult.
            session = new LISession(UUID.randomUUID().toString());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                authListener.onAuthSuccess();
            }
        });
    }

    /**
     * The sign-in finishes inside init, so there is no activity result to handle.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public synchronized void clearSession() {
        session = new LISession(null);
    }

    /**
     * Never null; isValid() tells whether a sign-in is current.
     */
    public synchronized LISession getSession() {
        return session;
    }
}
