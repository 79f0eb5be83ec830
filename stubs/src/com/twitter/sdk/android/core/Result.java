/*
 * Stand-in for com.twitter.sdk.android.core.Result (Twitter Kit, a sign-in service, not served).
 * Written for this project from its callers: a successful call (the callers read no data from it).
 */
package com.twitter.sdk.android.core;

/**
 * The SDK's Result has data and response fields, which this stub lacks.
 */
public class Result<T> {
}
