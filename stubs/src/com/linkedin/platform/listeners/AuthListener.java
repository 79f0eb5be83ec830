/*
 * Stand-in for com.linkedin.platform.listeners.AuthListener (LinkedIn mobile SDK, a sign-in
 * service, not served). Written for this project from its callers: the outcome of a sign-in.
 */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {

    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
