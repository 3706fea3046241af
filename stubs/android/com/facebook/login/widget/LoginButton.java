// Stand-in for the Facebook SDK's LoginButton (sign-in service, not rebuilt here).
// A Button usable in layout XML. A click starts the sign-in screen for result:
//   Intent action "com.facebook.stub.LOGIN" (ACTION_LOGIN), extra "permissions" (String list),
//   request code CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() (64206).
// The sign-in screen is a service not rebuilt here; whoever plays it answers with
//   RESULT_OK and String extras "token" (access token), "id" (user id), "name", "email",
//   "picture" (photo URL, becomes picture.data.url);
//   or an "error" extra (error message) -> onError; or RESULT_CANCELED -> onCancel.
// The activity passes that result to CallbackManager.onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PICTURE = "picture";
    public static final String EXTRA_ERROR = "error";

    private List<String> readPermissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;
    private OnClickListener externalListener;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText()))
            setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                logIn();
                if (externalListener != null)
                    externalListener.onClick(v);
            }
        });
    }

    /** The app's own listener runs after the sign-in has been started. */
    @Override public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = new ArrayList<String>(Arrays.asList(permissions));
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private void logIn() {
        Activity activity = findActivity(getContext());
        try {
            if (activity == null)
                throw new FacebookException("LoginButton is not in an Activity.");
            LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
        } catch (FacebookException e) {
            if (callback != null)
                callback.onError(e);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
