// Stand-in for the Facebook SDK's GraphResponse (Graph API service, not rebuilt here).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The answer, null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override public String toString() {
        return "{Response: " + (error != null ? "error: " + error : jsonObject) + "}";
    }
}
