/*
 * Stand-in for com.twitter.sdk.android.core.SessionManager (Twitter Kit, a sign-in service, not
 * served). Written for this project: holds the active session in memory (it does not survive a
 * process restart).
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
