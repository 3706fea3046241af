// Stand-in for Google Play services' GoogleSignInOptions (Google sign-in service, not rebuilt here).
// Holds the requested scopes: DEFAULT_SIGN_IN asks for "openid" and "profile", requestEmail adds
// "email".
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN;

    static {
        Set<String> scopes = new LinkedHashSet<String>();
        scopes.add("openid");
        scopes.add("profile");
        DEFAULT_SIGN_IN = new GoogleSignInOptions(scopes, null);
    }

    private final Set<String> scopes;
    private final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public Scope[] getScopeArray() {
        Scope[] array = new Scope[scopes.size()];
        int i = 0;
        for (String scope : scopes)
            array[i++] = new Scope(scope);
        return array;
    }

    public static final class Builder {
        private final Set<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<String>(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        /** Asks for an ID token for the given web client id. */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<String>(scopes), serverClientId);
        }
    }
}
