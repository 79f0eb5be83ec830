/*
 * Stand-in for com.linkedin.platform.listeners.ApiResponse (LinkedIn mobile SDK, a sign-in
 * service, not served). Written for this project from its callers: the JSON answer of an API
 * request.
 */
package com.linkedin.platform.listeners;

import org.json.JSONObject;

public class ApiResponse {

    private final JSONObject data;

    public ApiResponse(JSONObject data) {
        this.data = data;
    }

    public JSONObject getResponseDataAsJson() {
        return data;
    }
}
