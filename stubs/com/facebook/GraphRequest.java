// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not rebuilt): the "me" request
// answers the asked fields of the signed-in account on a worker thread, off the calling thread.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK's executeAsync returns a GraphRequestAsyncTask and asks the Graph API; this one
     * returns nothing and builds the answer from the token's own fields.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = me();
                callback.onCompleted(response.getJSONObject(), response);
            }
        }, "GraphRequest").start();
    }

    private GraphResponse me() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookException("An active access token must be used."));
        }
        String name = accessToken.name == null ? "" : accessToken.name;
        int space = name.indexOf(' ');
        String[][] account = {
                { "id", accessToken.getUserId() },
                { "first_name", space < 0 ? name : name.substring(0, space) },
                { "last_name", space < 0 ? "" : name.substring(space + 1) },
                { "email", accessToken.email } };
        String fields = parameters.getString("fields", "id,first_name,last_name,email");
        JSONObject me = new JSONObject();
        try {
            for (String[] field : account) {
                if (("," + fields.replace(" ", "") + ",").contains("," + field[0] + ",")) {
                    me.put(field[0], field[1]);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
