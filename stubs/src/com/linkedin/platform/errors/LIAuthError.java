/*
 * Stand-in for com.linkedin.platform.errors.LIAuthError (LinkedIn mobile SDK, a sign-in
 * service, not served). Written for this project from its callers: the type of a failed sign-in,
 * never created here because the local sign-in always succeeds.
 */
package com.linkedin.platform.errors;

public class LIAuthError {
}
