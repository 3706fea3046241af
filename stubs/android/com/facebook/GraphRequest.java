// Stand-in for the Facebook SDK's GraphRequest (Graph API service, not rebuilt here).
// newMeRequest(token, callback).executeAsync() answers on the main thread with the signed-in
// profile that the sign-in result carried (id, name, email, picture.data.url), limited to the
// top-level fields named in the "fields" parameter (id always; id and name when none is given).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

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
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                GraphResponse response = execute();
                if (callback != null)
                    callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null)
            return new GraphResponse(null, "An active access token must be used to query /me.");
        JSONObject profile = accessToken.getProfile();
        Set<String> wanted = new HashSet<String>();
        wanted.add("id");
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().length() == 0) {
            wanted.add("name");
        } else {
            for (String f : fields.split(",")) {
                // "picture.width(250).height(250)" names the top-level field "picture"
                String name = f.trim().split("[.(]")[0];
                if (name.length() > 0)
                    wanted.add(name);
            }
        }
        JSONObject answer = new JSONObject();
        try {
            for (String name : wanted) {
                if (profile.has(name))
                    answer.put(name, profile.get(name));
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(answer, null);
    }
}
