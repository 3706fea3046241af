// Stand-in for Google Play services' GoogleSignInApi (Google sign-in service, not rebuilt here).
// getSignInIntent gives an Intent with action "com.google.android.gms.auth.GOOGLE_SIGN_IN"
// (ACTION_SIGN_IN); the app starts it for result. The sign-in screen is a service not rebuilt
// here; whoever plays it answers RESULT_OK with String extras
//   "id" (account id, required), "email", "displayName", "idToken", "photoUrl".
// getSignInResultFromIntent reads them: an account with an id is a success (and becomes the
// signed-in session); no data is "cancelled"; data without an id is "failed".
// signOut ends the session.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    private GoogleSignInAccount signedInAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null)
            return new GoogleSignInResult(new Status(Status.SIGN_IN_CANCELLED), null);
        String id = data.getStringExtra(EXTRA_ID);
        if (TextUtils.isEmpty(id))
            return new GoogleSignInResult(new Status(Status.SIGN_IN_FAILED), null);
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN),
                TextUtils.isEmpty(photo) ? null : Uri.parse(photo));
        synchronized (this) {
            signedInAccount = account;
        }
        return new GoogleSignInResult(new Status(Status.SUCCESS), account);
    }

    /** Ends the signed-in session; the client must be connected. */
    public Status signOut(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        synchronized (this) {
            signedInAccount = null;
        }
        return new Status(Status.SUCCESS);
    }

    /** The account of the signed-in session, null when signed out (stand-in only, for checks). */
    public synchronized GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }
}
