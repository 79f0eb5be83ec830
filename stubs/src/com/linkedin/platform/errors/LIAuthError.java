/*
 * Stand-in for com.linkedin.platform.errors.LIAuthError (LinkedIn mobile SDK, a sign-in
 * service, not served). Written for this project from its callers: why a sign-in failed.
 */
package com.linkedin.platform.errors;

public class LIAuthError {

    private final String message;

    public LIAuthError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LIAuthError: " + message;
    }
}
