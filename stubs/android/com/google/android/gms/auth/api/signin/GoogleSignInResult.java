// Stand-in for Google Play services' GoogleSignInResult (Google sign-in service, not rebuilt here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status status;
    private final GoogleSignInAccount account;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status.isSuccess() && account != null;
    }

    /** null unless the sign-in succeeded. */
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
