// Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt here).
// logInWithReadPermissions starts the sign-in screen (action LoginButton.ACTION_LOGIN) for result
// with RequestCodeOffset.Login.toRequestCode(); the result comes back through the CallbackManager
// and is turned into a LoginResult here (extras keys: see LoginButton). logOut ends the session.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.widget.LoginButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the login result from the sign-in screen's intent extras instead of the SDK's own login
 * flow, and unlike the SDK it never sets a current access token or profile, so nothing outlives
 * the callback.
 */
public class LoginManager {
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /**
     * A CallbackManager not made by CallbackManager.Factory fails this cast with a
     * ClassCastException, where the SDK throws a FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LoginButton.ACTION_LOGIN);
        intent.putStringArrayListExtra(LoginButton.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        try {
            activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        } catch (ActivityNotFoundException e) {
            throw new FacebookException("Log in attempt failed: the sign-in screen could not be started.");
        }
    }

    /** The stand-in keeps no session beyond the token it hands to the callback. */
    public void logOut() {
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(LoginButton.EXTRA_ERROR);
        if (error != null) {
            callback.onError(new FacebookException(error));
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Unexpected sign-in result code " + resultCode));
            return true;
        }
        String token = data == null ? null : data.getStringExtra(LoginButton.EXTRA_TOKEN);
        String id = data == null ? null : data.getStringExtra(LoginButton.EXTRA_ID);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(id)) {
            callback.onError(new FacebookException("The sign-in result carries no access token."));
            return true;
        }
        JSONObject profile = new JSONObject();
        try {
            profile.put("id", id);
            putIfPresent(profile, "name", data.getStringExtra(LoginButton.EXTRA_NAME));
            putIfPresent(profile, "email", data.getStringExtra(LoginButton.EXTRA_EMAIL));
            String picture = data.getStringExtra(LoginButton.EXTRA_PICTURE);
            if (picture != null)
                profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, profile);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }

    private static void putIfPresent(JSONObject object, String key, String value) throws JSONException {
        if (value != null)
            object.put(key, value);
    }
}
