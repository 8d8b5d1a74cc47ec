// Stand-in for the Facebook SDK's GraphResponse.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final String error;

    GraphResponse(JSONObject json, String error) {
        this.json = json;
        this.error = error;
    }

    /** The response object; null when the request failed. */
    public JSONObject getJSONObject() {
        return json;
    }

    /** The request's error; null when it succeeded. */
    public FacebookRequestError getError() {
        return error != null ? new FacebookRequestError(error) : null;
    }

    @Override
    public String toString() {
        return error != null ? error : String.valueOf(json);
    }
}
