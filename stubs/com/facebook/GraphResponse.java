// Stand-in for the Facebook SDK's GraphResponse (sign-in service, not rebuilt).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookException error;

    GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /**
     * The SDK's getError returns a FacebookRequestError, not a FacebookException.
     */
    public FacebookException getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return jsonObject == null ? null : jsonObject.toString();
    }
}
