/*
 * Stand-in for com.linkedin.platform.errors.LIApiError (LinkedIn mobile SDK, a sign-in service,
 * not served). Written for this project from its callers: why an API request failed.
 */
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
