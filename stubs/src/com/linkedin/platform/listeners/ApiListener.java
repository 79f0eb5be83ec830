/*
 * Stand-in for com.linkedin.platform.listeners.ApiListener (LinkedIn mobile SDK, a sign-in
 * service, not served). Written for this project from its callers: the outcome of an API
 * request.
 */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError error);
}
