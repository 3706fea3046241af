// Stand-in for the Facebook SDK's AccessToken (sign-in service, not rebuilt here).
// A token is made by LoginManager from the sign-in screen's result; it keeps the profile that the
// result carried, which GraphRequest.newMeRequest answers with.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final String profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile == null ? "{}" : profile.toString();
    }

    public String getToken() {
        return token;
    }

    /** A fresh copy of the profile the sign-in returned (for GraphRequest). */
    JSONObject getProfile() {
        try {
            return new JSONObject(profile);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
